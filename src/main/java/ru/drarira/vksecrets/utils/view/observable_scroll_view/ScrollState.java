/*
 * Lists the scroll states, STOP, UP or DOWN, that onUpOrCancelMotionEvent receives.
 */
package ru.drarira.vksecrets.utils.view.observable_scroll_view;

public enum ScrollState {
    STOP,
    UP,
    DOWN
}
