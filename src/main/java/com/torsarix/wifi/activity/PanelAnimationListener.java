/*
 * Makes a slide animation's end position permanent by shifting the view's RelativeLayout margins
 * by the stored modifier. SlidingPanel sets the view and modifier before each animation, and
 * onAnimationEnd applies them.
 */
package com.torsarix.wifi.activity;

import android.content.Context;
import android.view.View;
import android.view.animation.Animation;
import android.widget.RelativeLayout;

/**
 * Listener for moving the panel
 */
public class PanelAnimationListener implements Animation.AnimationListener {

    protected View mView;
    protected int mModifier;
    protected Context mContext;

    public PanelAnimationListener(Context context)
    {
        this.mContext = context;
    }

    public View getView() {
        return mView;
    }

    public void setView(View view) {
        this.mView = view;
    }

    public int getModifier() {
        return mModifier;
    }

    public void setModifier(int modifier) {
        this.mModifier = modifier;
    }

    public PanelAnimationListener (View v, int modifier, Context context) {
        this.mView = v;
        this.mModifier = modifier;
        this.mContext = context;
    }

    @Override
    public void onAnimationEnd(Animation animation) {

        // The view's layout params must be RelativeLayout params, or this cast throws. For
        // example, with modifier 200 and both margins at 0, the margins become 200 and -200: the
        // view moves down 200 px and keeps its height, while a negative modifier moves it up.
        RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams) mView.getLayoutParams();
        lp.topMargin += mModifier;
        lp.bottomMargin -= mModifier;
        mView.setLayoutParams(lp);

    }

    @Override
    public void onAnimationRepeat(Animation animation) { }

    @Override
    public void onAnimationStart(Animation animation) { }

}
