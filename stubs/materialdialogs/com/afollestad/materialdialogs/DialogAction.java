// Stand-in for com.afollestad.materialdialogs.DialogAction (MaterialDialogs 0.9.x): the button that was clicked.
package com.afollestad.materialdialogs;

public enum DialogAction {
    POSITIVE,
    NEUTRAL,
    NEGATIVE
}
