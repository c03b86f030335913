package com.prirara.camera;

import android.view.GestureDetector;
import android.view.MotionEvent;

/**
 * Passes a single tap on to the listener as a point in view coordinates.
 */
class GestureListener implements GestureDetector.OnGestureListener {
    private final IGestureListener mListener;

    GestureListener(IGestureListener listener) {
        mListener = listener;
    }

    @Override
    public boolean onDown(MotionEvent e) {
        // Taking the down event lets the view receive the rest of the gesture.
        return true;
    }

    @Override
    public void onShowPress(MotionEvent e) {
    }

    @Override
    public boolean onSingleTapUp(MotionEvent e) {
        return mListener != null && mListener.onListen((int) e.getX(), (int) e.getY());
    }

    @Override
    public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
        return false;
    }

    @Override
    public void onLongPress(MotionEvent e) {
    }

    @Override
    public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
        return false;
    }
}
