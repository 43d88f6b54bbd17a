package com.torsarix.wifi.util;

import android.graphics.drawable.Drawable;
import android.view.View;
import android.widget.TextView;

/**
 * View setters that do nothing for a view that is not there.
 */
public class UIUtils {

    public static void setVisibility(View view, int visibility) {
        if (view != null) {
            view.setVisibility(visibility);
        }
    }

    public static void setText(TextView textView, int resId) {
        if (textView != null) {
            textView.setText(resId);
        }
    }

    /**
     * Puts the drawable at the left of the text.
     */
    public static void setDrawable(TextView textView, Drawable drawable) {
        if (textView != null) {
            textView.setCompoundDrawablesWithIntrinsicBounds(drawable, null, null, null);
        }
    }
}
