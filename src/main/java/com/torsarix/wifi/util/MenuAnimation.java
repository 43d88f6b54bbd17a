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

    private final int width;
    private View menu;
    private View map;
    private boolean menuOut;
    private long slideEnd;

    public MenuAnimation(Activity activity, int width) {
        this.width = width;
    }

    public void initializeMenuAnimations(View menu) {
        this.menu = menu;
    }

    public void initializeMapAnimations(View map) {
        this.map = map;
    }

    public void toggleSliding() {
        if (AnimationUtils.currentAnimationTimeMillis() < slideEnd) {
            return;
        }
        slideEnd = AnimationUtils.currentAnimationTimeMillis() + DURATION_MS;
        menuOut = !menuOut;
        menu.setVisibility(menuOut ? View.VISIBLE : View.GONE);
        if (menuOut) {
            menu.startAnimation(slide(-width, 0));
            map.startAnimation(slide(0, width));
        } else {
            map.startAnimation(slide(width, 0));
        }
    }

    /** Puts the menu away at once, with the map back in place. */
    public void setMenuIn() {
        menuOut = false;
        menu.clearAnimation();
        map.clearAnimation();
        menu.setVisibility(View.GONE);
    }

    private static TranslateAnimation slide(int fromX, int toX) {
        TranslateAnimation animation = new TranslateAnimation(fromX, toX, 0, 0);
        animation.setDuration(DURATION_MS);
        animation.setFillAfter(true);
        return animation;
    }
}
