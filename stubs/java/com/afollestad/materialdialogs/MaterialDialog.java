/*
 * STAND-IN for the material-dialogs library (com.afollestad.materialdialogs), which no registry serves here:
 * only the members the app calls, on Android's own AlertDialog.
 */
package com.afollestad.materialdialogs;

import android.app.AlertDialog;
import android.content.Context;
import android.os.Bundle;
import android.view.View;

public class MaterialDialog extends AlertDialog {

    private final Builder mBuilder;

    protected MaterialDialog(Builder builder) {
        super(builder.mContext);
        mBuilder = builder;
        if (builder.mTitle != 0) {
            setTitle(builder.mTitle);
        }
        if (builder.mCustomView != null) {
            setView(builder.mCustomView);
        }
        if (builder.mPositiveText != 0) {
            setButton(BUTTON_POSITIVE, getContext().getText(builder.mPositiveText), (OnClickListener) null);
        }
        if (builder.mNegativeText != 0) {
            setButton(BUTTON_NEGATIVE, getContext().getText(builder.mNegativeText), (OnClickListener) null);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The buttons call the callback themselves, so that autoDismiss(false) keeps the dialog open.
        for (final DialogAction action : DialogAction.values()) {
            getActionButton(action).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    if (mBuilder.mCallback != null) {
                        if (action == DialogAction.POSITIVE) {
                            mBuilder.mCallback.onPositive(MaterialDialog.this);
                        } else {
                            mBuilder.mCallback.onNegative(MaterialDialog.this);
                        }
                    }
                    if (mBuilder.mAutoDismiss) {
                        dismiss();
                    }
                }
            });
        }
    }

    public View getActionButton(DialogAction action) {
        return getButton(action == DialogAction.POSITIVE ? BUTTON_POSITIVE : BUTTON_NEGATIVE);
    }

    /** What the app overrides to hear the buttons. */
    public abstract static class ButtonCallback {

        public void onPositive(MaterialDialog dialog) {
        }

        public void onNegative(MaterialDialog dialog) {
        }
    }

    public static class Builder {

        private final Context mContext;
        private int mTitle;
        private View mCustomView;
        private int mPositiveText;
        private int mNegativeText;
        private ButtonCallback mCallback;
        private boolean mAutoDismiss = true;

        public Builder(Context context) {
            mContext = context;
        }

        public Builder title(int title) {
            mTitle = title;
            return this;
        }

        /**
         * The wrapInScrollView argument is ignored in this stub and the view is set as it is,
         * unlike material-dialogs, which wraps the custom view in a ScrollView when that argument
         * is true.
         */
        public Builder customView(View view, boolean wrapInScrollView) {
            mCustomView = view;
            return this;
        }

        public Builder positiveText(int text) {
            mPositiveText = text;
            return this;
        }

        public Builder negativeText(int text) {
            mNegativeText = text;
            return this;
        }

        public Builder callback(ButtonCallback callback) {
            mCallback = callback;
            return this;
        }

        public Builder autoDismiss(boolean autoDismiss) {
            mAutoDismiss = autoDismiss;
            return this;
        }

        public MaterialDialog show() {
            MaterialDialog dialog = new MaterialDialog(this);
            dialog.show();
            return dialog;
        }
    }
}
