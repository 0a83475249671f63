/*
 * A compound view that puts an icon and a label into one frame. Each of the three constructors
 * inflates the same layout into this view, binds the text and image children, and then copies the
 * android:text and android:icon values from the XML attributes into them. A view built in code has
 * no attributes, so it keeps whatever the layout defines.
 */
package com.melrarex.android.melrarex.ui.about;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.util.AttributeSet;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.melrarex.android.melrarex.R;

public class IconWithTextView extends FrameLayout {

    private TextView text;
    private ImageView image;

    public IconWithTextView(@NonNull Context context) {
        super(context);
        init(context, null);
    }

    public IconWithTextView(@NonNull Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
        init(context, attrs);
    }

    public IconWithTextView(@NonNull Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init(context, attrs);
    }

    /**
     * Inflates with this view as the parent, so the layout's children are attached here and can be
     * found at once. Both lookups must run before applyAttrs, which writes into the two children.
     */
    private void init(Context context, AttributeSet attrs){
        inflate(context, R.layout.square_with_icon_and_text, this);
        text = findViewById(R.id.tv_text);
        image = findViewById(R.id.iv_web_icon);
        if(attrs != null ){
            applyAttrs(attrs);
        }
    }

    private void applyAttrs(@NonNull AttributeSet attrs){
        TypedArray ta = getContext().getTheme()
                .obtainStyledAttributes(attrs, R.styleable.IconWithTextView,0,0);
        // If no typed array comes back, the children keep their layout defaults.
        if(ta == null){
            return;
        }
        String textAttr = ta.getString(R.styleable.IconWithTextView_android_text);
        Drawable icon = ta.getDrawable(R.styleable.IconWithTextView_android_icon);
        text.setText(textAttr);
        image.setImageDrawable(icon);

        // The typed array is recycled only after both values have been read out of it.
        ta.recycle();
    }
}
