/*
 * Static helpers for device connectivity and for parsing timestamp and hours:minutes text. Both
 * parsers report failure by returning -1 rather than throwing.
 */
package com.melrarex.android.melrarex.utils;

import android.annotation.SuppressLint;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.TimeZone;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class Utils {
    private Utils(){}

    public static boolean isOnline(Context context){
        ConnectivityManager cm = (ConnectivityManager)
                context.getSystemService(Context.CONNECTIVITY_SERVICE);
        // A missing connectivity service or no active network both mean offline, while a network
        // still connecting counts as online.
        if(cm != null) {
            NetworkInfo netInfo = cm.getActiveNetworkInfo();
            return (netInfo != null && netInfo.isConnectedOrConnecting());
        }
        return  false;
    }

    // Parses a UTC timestamp with microseconds; returns -1 if it cannot be parsed
    @SuppressLint("SimpleDateFormat")
    public static long getSinceDateInMillis(String time) {
        SimpleDateFormat date = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSSSSS");
        date.setTimeZone(TimeZone.getTimeZone("UTC"));
        // The trimming matters: ".123456" becomes ".123" and is read as 123 ms, whereas untrimmed,
        // 123456 would count as milliseconds and add about two minutes.
        try {
            // S counts milliseconds, so only the first three fraction digits are parsed
            return date.parse(time.replaceFirst("(\\.\\d{3})\\d+$", "$1")).getTime();
        } catch (ParseException e) {
            e.printStackTrace();
        }
        return -1;
    }

    // Converts "hours:minutes" into total minutes; returns -1 if the text does not match
    public static int getMinutesFromTime(String time) {
        // matches() needs the whole string, and minutes are not range-checked, so "2:30" gives 150
        // and "1:75" gives 135.
        Pattern pattern = Pattern.compile("(\\d+):(\\d+)");
        Matcher matcher = pattern.matcher(time);
        if (matcher.matches()) {
            int hour = 0;
            int minutes = 0;
            try {
                // Since the pattern allows only ASCII digits, parsing fails only when a number
                // exceeds int range.
                hour = Integer.parseInt(matcher.group(1));
                minutes = Integer.parseInt(matcher.group(2));
            } catch (NumberFormatException e) {
                e.printStackTrace();
                return -1;
            }
            return (hour * 60 + minutes);
        }
        return -1;
    }
}
