/*
 * Declares what a scrollable view offers: adding, removing, replacing or clearing
 * ObservableScrollViewCallbacks listeners, scrolling to a vertical offset, reading the current
 * offset, and setting a ViewGroup for touch interception.
 */
package ru.drarira.vksecrets.utils.view.observable_scroll_view;

import android.view.ViewGroup;

public interface Scrollable {

    @Deprecated
    void setScrollViewCallbacks(ObservableScrollViewCallbacks listener);

    void addScrollViewCallbacks(ObservableScrollViewCallbacks listener);

    void removeScrollViewCallbacks(ObservableScrollViewCallbacks listener);

    void clearScrollViewCallbacks();

    void scrollVerticallyTo(int y);

    int getCurrentScrollY();

    void setTouchInterceptionViewGroup(ViewGroup viewGroup);
}
