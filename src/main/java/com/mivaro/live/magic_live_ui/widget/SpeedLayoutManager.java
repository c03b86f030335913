/*
 * Replaces the default smooth scroller with one whose speed depends only on screen density, so
 * scrolling to a position moves at a fixed physical pace.
 */
package com.mivaro.live.magic_live_ui.widget;

import android.content.Context;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.LinearSmoothScroller;
import android.support.v7.widget.RecyclerView;
import android.util.DisplayMetrics;

/**
 * Vertical LinearLayoutManager whose smooth scrolls run at a slower, fixed speed, so new comments
 * glide into view.
 */
public class SpeedLayoutManager extends LinearLayoutManager {
    /**
     * Milliseconds spent scrolling one inch of screen.
     */
    private static final float MILLISECONDS_PER_INCH = 100f;

    public SpeedLayoutManager(Context context) {
        super(context);
    }

    @Override
    public void smoothScrollToPosition(RecyclerView recyclerView, RecyclerView.State state, int position) {
        LinearSmoothScroller scroller = new LinearSmoothScroller(recyclerView.getContext()) {
            @Override
            protected float calculateSpeedPerPixel(DisplayMetrics displayMetrics) {
                // Per-pixel time: at 320 dpi this is 100/320 = 0.3125 ms, so a 640-pixel scroll
                // takes about 200 ms.
                return MILLISECONDS_PER_INCH / displayMetrics.densityDpi;
            }
        };
        // The target position has to be set before the scroller starts, or it has nowhere to go.
        scroller.setTargetPosition(position);
        startSmoothScroll(scroller);
    }
}
