/*
 * Stand-in for the Play services ad library: a banner view that shows no ad. It takes the full
 * width and the smart banner height, so layouts keep the room a banner would use, and draws nothing.
 */
package com.google.android.gms.ads;

import android.content.Context;
import android.util.AttributeSet;
import android.util.Log;
import android.view.View;

public class AdView extends View {
    private static final String TAG = "AdStandIn";

    public AdView(Context context) {
        super(context);
    }

    public AdView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void loadAd(AdRequest request) {
        Log.i(TAG, "Banner load requested");
    }

    public void pause() {
        Log.i(TAG, "Banner paused");
    }

    public void resume() {
        Log.i(TAG, "Banner resumed");
    }

    public void destroy() {
        Log.i(TAG, "Banner destroyed");
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int width = MeasureSpec.getSize(widthMeasureSpec);
        if (MeasureSpec.getMode(widthMeasureSpec) == MeasureSpec.UNSPECIFIED) {
            width = getResources().getDisplayMetrics().widthPixels;
        }
        setMeasuredDimension(width, AdSize.SMART_BANNER.getHeightInPixels(getContext()));
    }
}
