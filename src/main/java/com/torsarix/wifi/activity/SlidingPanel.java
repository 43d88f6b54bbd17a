/*
 * Places an info panel so that only its handle shows, then slides it by set amounts.
 * initializePanelAnimation waits for the first layout pass to measure the views, sizes the
 * container, pushes the panel down and sets modifierY. moveInfo then runs a short translate
 * animation, and the shared PanelAnimationListener makes the offset permanent through margins.
 * moveInfo() without an argument uses modifierY, which stays 0 until that first layout pass has
 * run.
 */
package com.torsarix.wifi.activity;

import android.view.View;
import android.view.ViewTreeObserver;
import android.view.animation.Animation;
import android.view.animation.LinearInterpolator;
import android.view.animation.TranslateAnimation;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.ScrollView;

import com.torsarix.wifi.R;

/**
 * Sliding panel behaviour for showing the different informations
 * about hotspots
 */
public class SlidingPanel {

    public  View infoPanel ;
    public  View infoHeader;
    private PanelAnimationListener animationListener ;
    public  View handler ;
    public  View mainContainer;
    public  int viewHeight;
    public  int modifierY ;
    public  View viewContainer ;
    private View scrollableView ;

    public void setScrollableView(View scrollableView) {
        this.scrollableView = scrollableView;
    }

    public SlidingPanel(View infoPanel, View infoHeader, View handler, View mainContainer, View viewContainer, PanelAnimationListener animationListener ) {
        this.infoPanel = infoPanel;
        this.infoHeader = infoHeader;
        this.handler = handler ;
        this.mainContainer = mainContainer;
        this.viewContainer = viewContainer;
        this.animationListener = animationListener;
    }

    public void initializePanelAnimation(){
        ViewTreeObserver vto = infoPanel.getViewTreeObserver();
        vto.addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                // Removed on the first call, so later layout passes do not shift the margins
                // again.
                infoPanel.getViewTreeObserver().removeGlobalOnLayoutListener(this);

                RelativeLayout container = (RelativeLayout) viewContainer ;
                LinearLayout btnLayout = (LinearLayout) mainContainer;
                int visibleY = handler.getHeight();
                ScrollView scrollView =  (ScrollView)infoPanel.findViewById(R.id.scroll_extra_info);

                // For example, a 1000 px button layout with a 100 px header gives viewHeight 900,
                // which becomes the container's height.
                viewHeight = btnLayout.getHeight() - infoHeader.getHeight();
                LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                        LinearLayout.LayoutParams.MATCH_PARENT,
                        viewHeight
                );

                container.setLayoutParams(params);

                // With viewHeight 900 and a 150 px handler, the panel is pushed down by 750,
                // leaving 150 px visible.
                modifierY = viewHeight - visibleY;
                RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams) infoPanel.getLayoutParams();
                lp.topMargin += modifierY;
                lp.bottomMargin -= modifierY;
                infoPanel.setLayoutParams(lp);

                // modifierY is then reassigned to 60% of viewHeight (900 gives 540). This value
                // sets the scroll views' heights and is the default distance for moveInfo(); it is
                // not the initial offset.
                modifierY=(int)(viewHeight*0.6);
                if(scrollView!=null) scrollView.getLayoutParams().height=modifierY;
                if(scrollableView != null) scrollableView.getLayoutParams().height=modifierY ;

            }
        });

    }

    public void moveInfo(){
        moveInfo(modifierY);

    }

    public void moveInfo(int modifier ){
        // Moves from 0 to modifier on the Y axis; a positive value moves down. Fill-after is off,
        // so the drawn offset is dropped at the end and the listener moves the margins instead.
        TranslateAnimation animation = new TranslateAnimation(0.0f, 0.0f, 0.0f, modifier);
        animation.setDuration(100);
        animation.setInterpolator(new LinearInterpolator());
        animation.setFillEnabled(true);
        animation.setFillAfter(false);
        animation.setFillBefore(false);

        // The listener is shared between calls and keeps only the view and modifier of the latest
        // moveInfo.
        animationListener.setView(infoPanel);
        animationListener.setModifier(modifier);
        animation.setAnimationListener(animationListener);
        infoPanel.startAnimation(animation);
    }

    public int getViewHeight() {
        return viewHeight;
    }

    public void setViewHeight(int viewHeight) {
        this.viewHeight = viewHeight;
    }

    public int getModifierY() {
        return modifierY;
    }

    public void setModifierY(int modifierY) {
        this.modifierY = modifierY;
    }
}
