package com.torsarix.wifi.util;

import android.app.Activity;
import android.view.View;
import android.view.animation.AnimationUtils;
import android.view.animation.TranslateAnimation;

/**
 * The map screen's side menu: it slides in from the left while the map moves aside by the menu's
 * width, and goes again on the next toggle. Toggles while a slide runs are ignored, since the menu
 * button toggles on every touch event of a tap.
 */
public class MenuAnimation {

    private static final int DURATION_MS = 300;

    private final int mWidth;
    private View mMenu;
    private View mMap;
    private boolean mMenuOut;
    private long mSlideEnd;

    public MenuAnimation(Activity activity, int width) {
        mWidth = width;
    }

    public void initializeMenuAnimations(View menu) {
        mMenu = menu;
    }

    public void initializeMapAnimations(View map) {
        mMap = map;
    }

    public void toggleSliding() {
        if (AnimationUtils.currentAnimationTimeMillis() < mSlideEnd) {
            return;
        }
        mSlideEnd = AnimationUtils.currentAnimationTimeMillis() + DURATION_MS;
        mMenuOut = !mMenuOut;
        mMenu.setVisibility(mMenuOut ? View.VISIBLE : View.GONE);
        if (mMenuOut) {
            mMenu.startAnimation(slide(-mWidth, 0));
            mMap.startAnimation(slide(0, mWidth));
        } else {
            mMap.startAnimation(slide(mWidth, 0));
        }
    }

    /** Puts the menu away at once, with the map back in place. */
    public void setMenuIn() {
        mMenuOut = false;
        mMenu.clearAnimation();
        mMap.clearAnimation();
        mMenu.setVisibility(View.GONE);
    }

    private static TranslateAnimation slide(int fromX, int toX) {
        TranslateAnimation animation = new TranslateAnimation(fromX, toX, 0, 0);
        animation.setDuration(DURATION_MS);
        animation.setFillAfter(true);
        return animation;
    }
}
