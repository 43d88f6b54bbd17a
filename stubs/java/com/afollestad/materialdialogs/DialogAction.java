/*
 * STAND-IN for the material-dialogs library (com.afollestad.materialdialogs), which no registry serves here:
 * the buttons of a MaterialDialog.
 */
package com.afollestad.materialdialogs;

public enum DialogAction {
    POSITIVE, NEGATIVE
}
