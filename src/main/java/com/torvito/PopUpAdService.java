package com.torvito;

import android.annotation.SuppressLint;
import android.app.Service;
import android.content.Intent;
import android.graphics.PixelFormat;
import android.graphics.Point;
import android.os.Bundle;
import android.os.IBinder;
import android.util.Log;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.FrameLayout;

import com.facebook.rebound.Spring;
import com.facebook.rebound.SpringConfig;
import com.facebook.rebound.SpringListener;
import com.facebook.rebound.SpringSystem;

/**
 * Floating ad bubble drawn over other apps through WindowManager. The static mWindowManager is
 * non-null exactly while the bubble is added.
 */
public class PopUpAdService extends Service {

    public static final String EVENT_NAME = "State";
    public static final int EVENT_DESTROY = 0;
    public static final int EVENT_START = 1;
    public static final int EVENT_PAUSE = 2;
    public static final int EVENT_RESUME = 3;
    public static final String TEST = "TEST";
    public static final String ORIENTATION_CHANGE = "SHOW";
    /**
     * Read only when the bubble is created. A change has no effect until the service is destroyed
     * and started again.
     */
    public static String spaceId = "1";

    private static final String TAG = "[TorviTo]PopUpAdService";
    private static WindowManager mWindowManager;
    private PopUpAdView mPopup;
    private FrameLayout mExtendedPopup;
    private WindowManager.LayoutParams mParams, mExtendedParams;
    private int mInitialX, mInitialY, mTempX, mTempY;
    private long mLastPressTime;
    private float mInitialTouchX, mInitialTouchY;
    /**
     * Tap tolerance in pixels, compared against raw screen coordinates.
     */
    private int mThreshold = 10;

    public PopUpAdService() {
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public void onCreate() {
        super.onCreate();
    }

    @SuppressLint("RtlHardcoded")
    public int onStartCommand(final Intent intent, final int flags, final int startId) {
        Log.i(TAG, "Received start id " + startId + ": " + intent);
        // a sticky restart delivers a null intent
        Bundle bundle = intent != null ? intent.getExtras() : null;

        boolean test = bundle != null ? bundle.getBoolean(TEST) : false;
        // SHOW defaults to true, so a start without extras shows the bubble again.
        boolean orientationChange = bundle != null ? bundle.getBoolean(ORIENTATION_CHANGE, true) : true;

        // A later start only re-shows and snaps the bubble, or hides it. It returns before a
        // second view is created.
        if (mWindowManager != null) {
            if (orientationChange) {
                Point p = mPopup.getEdgePoint(mParams.x, mParams.y);
                bounceOnEnd(p);
                mPopup.setVisibility(View.VISIBLE);
            } else
                mPopup.setVisibility(View.INVISIBLE);
            Log.i(TAG, "PopUpAdService already show");
            return START_STICKY;
        }

        Log.d(TAG, "startService:PopUpAdService");
        mWindowManager = (WindowManager) getSystemService(WINDOW_SERVICE);
        mPopup = new PopUpAdView(this, spaceId) {
            @Override
            public boolean dispatchKeyEvent(KeyEvent event) {
                try {
                    if (mPopup.isExpand() && event.getKeyCode() == KeyEvent.KEYCODE_BACK) {
                        mPopup.shrinkAds(true);
                        return true;
                    }
                } catch (Exception ex) {}
                return super.dispatchKeyEvent(event);
            }

            @Override
            protected void onExpand() {
                mExtendedPopup = mPopup.getExtendedView();
                final Point bouncePoint = mPopup.getExpandLowestPoint();
                // The extended view is anchored at bottom centre. It starts at the lowest point
                // and springs up to y = 0.
                mExtendedParams.gravity = Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL;
                mExtendedParams.x = 0;
                mExtendedParams.y = bouncePoint.y;
                mWindowManager.addView(mExtendedPopup, mExtendedParams);
                SpringSystem springSystem = SpringSystem.create();
                Spring springY = springSystem.createSpring();
                springY.addListener(new SpringListener() {
                    @Override
                    public void onSpringActivate(Spring spring) {

                    }

                    @Override
                    public void onSpringAtRest(Spring spring) {

                    }

                    @Override
                    public void onSpringEndStateChange(Spring spring) {

                    }

                    @Override
                    public void onSpringUpdate(Spring spring) {
                        float val = (float) spring.getCurrentValue();
                        // With bouncePoint.y = 400: val 0 gives 400, val 0.25 gives 300, val 1
                        // gives 0.
                        mExtendedParams.y = (int) (bouncePoint.y * (1 - val));
                        Log.d(TAG, "bounce, y: " + mParams.y);
                        mWindowManager.updateViewLayout(mExtendedPopup, mExtendedParams);
                    }
                });

                int tension = 10, friction = 2;
                // Clamping stops the spring at its end value, so y never goes past 0.
                springY.setOvershootClampingEnabled(true);
                springY.setVelocity(5.0);
                springY.setSpringConfig(new SpringConfig(tension, friction));
                springY.setEndValue(1.0);
            }

            @Override
            protected boolean onChange() {
                if (mPopup != null && mWindowManager != null) {
                        if (mPopup.isExpand()) {
                            // Dropping FLAG_NOT_FOCUSABLE lets the expanded bubble take key focus,
                            // so dispatchKeyEvent receives Back.
                            mParams.flags = WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS |
                                    WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL |
                                    WindowManager.LayoutParams.FLAG_WATCH_OUTSIDE_TOUCH;
                            mWindowManager.updateViewLayout(mPopup, mParams);
                        } else {
                            // Collapsed again: not focusable, so keys go to the app below. The
                            // extended view added in onExpand is removed.
                            mParams.flags = WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS |
                                    WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE;
                            mWindowManager.updateViewLayout(mPopup, mParams);
                            mWindowManager.removeView(mExtendedPopup);
                            mExtendedPopup = null;
                        }
                    return true;
                }
                return false;
            }

            @Override
            protected boolean onDrag(View v, MotionEvent event) {
                return PopUpAdService.this.onDragEvent(v, event);
            }
        };
        mPopup.setTesting(test);
        int layoutType;
        // TYPE_PHONE is a system overlay and needs overlay permission.
        layoutType = WindowManager.LayoutParams.TYPE_PHONE;
        mParams = new WindowManager.LayoutParams(
                WindowManager.LayoutParams.WRAP_CONTENT,
                WindowManager.LayoutParams.WRAP_CONTENT,
                layoutType,
                WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS |
                        WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE,
                PixelFormat.TRANSLUCENT);
        mExtendedParams = new WindowManager.LayoutParams(
                WindowManager.LayoutParams.MATCH_PARENT,
                WindowManager.LayoutParams.MATCH_PARENT,
                layoutType,
                WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS |
                        WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE,
                PixelFormat.TRANSLUCENT);
        // With BOTTOM|RIGHT, x counts from the right edge and y from the bottom. Larger values
        // move the bubble left and up.
        mParams.gravity = Gravity.BOTTOM | Gravity.RIGHT;

        Point p = mPopup.getEdgePoint(0, 0);
        mParams.x = p.x;
        mParams.y = p.y;
        mParams.windowAnimations = android.R.style.Animation_Dialog;

        mWindowManager.addView(mPopup, mParams);
        mPopup.loadAd();
        return START_STICKY;
    }

    private void bounceOnEnd(Point p) {
        final int startBounceX = mParams.x;
        final int startBounceY = mParams.y;
        // val runs from 0 to 1. With a start x of 100 and an edge x of 0, x is 50 at val 0.5 and 0
        // at val 1.
        final int diffX = startBounceX - p.x;
        final int diffY = startBounceY - p.y;
        SpringSystem springSystem = SpringSystem.create();
        Spring springY = springSystem.createSpring();
        springY.addListener(new SpringListener() {
            @Override
            public void onSpringActivate(Spring spring) {

            }

            @Override
            public void onSpringAtRest(Spring spring) {

            }

            @Override
            public void onSpringEndStateChange(Spring spring) {

            }

            @Override
            public void onSpringUpdate(Spring spring) {
                float val = (float) spring.getCurrentValue();
                mParams.x = (int) (startBounceX - diffX * val);
                mParams.y = (int) (startBounceY - diffY * val);
                mWindowManager.updateViewLayout(mPopup, mParams);
            }
        });

        int tension = 10, friction = 1;
        // Damping is heavier when the position equals mTempX/mTempY.
        if (mParams.x == mTempX && mParams.y == mTempY)
            friction = 10;
        springY.setOvershootClampingEnabled(true);
        springY.setVelocity(10.0);
        springY.setSpringConfig(new SpringConfig(tension, friction));
        springY.setEndValue(1.0);
    }

    private boolean onDragEvent(View v, MotionEvent event) {
        long time = System.currentTimeMillis();

        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                mLastPressTime = time;
                mInitialX = mParams.x;
                mInitialY = mParams.y;
                mInitialTouchX = event.getRawX();
                mInitialTouchY = event.getRawY();
                break;
            case MotionEvent.ACTION_UP:
                // A tap means release within 500 ms and movement under mThreshold px on both axes.
                // Anything else ends a drag and snaps the bubble to an edge.
                if ((time - mLastPressTime < 500)
                        && (Math.abs(mInitialTouchX - event.getRawX()) < mThreshold)
                        && (Math.abs(mInitialTouchY - event.getRawY()) < mThreshold)) {
                    Log.d(TAG, "onClick");
                    mPopup.performClick();
                } else {
                    Point p = mPopup.getEdgePoint(mParams.x, mParams.y);
                    bounceOnEnd(p);
                }
                break;
            case MotionEvent.ACTION_MOVE:
                // Subtracted because x and y count from the right and bottom. A finger moving 30
                // px right lowers x by 30, so the bubble moves right.
                mParams.x = mInitialX - (int) (event.getRawX() - mInitialTouchX);
                mParams.y = mInitialY - (int) (event.getRawY() - mInitialTouchY);
                mWindowManager.updateViewLayout(mPopup, mParams);
                break;
            default:
                break;
        }
        // Consumes every touch event, including ones not handled above.
        return true;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        Log.d(TAG, "stopService:PopUpAdService");
        if (mPopup != null) {
            mPopup.stopLoading();
            mWindowManager.removeView(mPopup);
            if( mExtendedPopup != null)
                mWindowManager.removeView(mExtendedPopup);
            // Cleared so the next start builds and adds a new bubble.
            mWindowManager = null;
            mPopup = null;
        }
    }

}
