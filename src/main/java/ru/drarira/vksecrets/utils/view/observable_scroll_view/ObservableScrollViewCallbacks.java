package ru.drarira.vksecrets.utils.view.observable_scroll_view;

/**
 * Receives scroll and touch events from a view implementing Scrollable; one listener can be
 * attached with add, set or remove.
 */
public interface ObservableScrollViewCallbacks {

    /**
     * Called when the content view is scrolled.
     *
     * @param scrollY     Current vertical scroll origin.
     * @param firstScroll True if this is the first scroll event.
     * @param dragging    True if this scroll is caused by dragging.
     */
    void onScrollChanged(int scrollY, boolean firstScroll, boolean dragging);

    /**
     * Called when the user is touching the content view down.
     */
    void onDownMotionEvent();

    /**
     * Called when the user is not touching the content view anymore.
     */
    void onUpOrCancelMotionEvent(ScrollState scrollState);
}
