/*
 * Stand-in for PhotoView 2, a zoomable image view that no registry serves in this package: here a
 * plain image view that layouts can hold and Picasso can load into. Nothing in the app zooms.
 */
package com.github.chrisbanes.photoview;

import android.content.Context;
import android.support.v7.widget.AppCompatImageView;
import android.util.AttributeSet;

public class PhotoView extends AppCompatImageView {

    public PhotoView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
