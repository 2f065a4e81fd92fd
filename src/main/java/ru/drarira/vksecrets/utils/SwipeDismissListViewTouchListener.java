/*
 * Turns horizontal drags on ListView rows into dismissals. ACTION_DOWN picks the touched child
 * and, when the callbacks allow it, starts a velocity tracker; a non-null tracker is what marks a
 * gesture in progress for MOVE, UP and CANCEL. MOVE switches to swiping once the drag passes the
 * touch slop and is mostly horizontal, then slides and fades the row. UP chooses between
 * dismissal, by distance or by fling, and a snap back. A dismissal animates the row off screen,
 * collapses its height, then reports the position and restores the view, and reset clears the
 * gesture state after each UP or CANCEL.
 */
package ru.drarira.vksecrets.utils;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ValueAnimator;
import android.graphics.Rect;
import android.view.MotionEvent;
import android.view.VelocityTracker;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;

/**
 * Swipe a ListView row sideways to dismiss it: the row slides out, collapses, and then
 * DismissCallbacks.onDismiss gets its position. Header and footer rows are not swiped.
 * Set it with listView.setOnTouchListener.
 */
public class SwipeDismissListViewTouchListener implements View.OnTouchListener {

    /**
     * canDismiss is asked on each down over a data row; onDismiss is always given a one-element
     * array here.
     */
    public interface DismissCallbacks {
        boolean canDismiss(int position);

        void onDismiss(ListView listView, int[] reverseSortedPositions);
    }

    private ListView listView;
    private DismissCallbacks callbacks;
    private int slop;
    private int minFlingVelocity;
    private int maxFlingVelocity;
    private long animationTime;

    /**
     * Starts at 1 so the first touch reads the list width; while the list is not laid out and
     * reports under 2, the width is read again on the next event.
     */
    private int viewWidth = 1;
    private float downX;
    private float downY;
    private boolean swiping;
    private VelocityTracker velocityTracker;
    private int downPosition;
    private View downView;

    public SwipeDismissListViewTouchListener(ListView listView, DismissCallbacks callbacks) {
        ViewConfiguration vc = ViewConfiguration.get(listView.getContext());
        slop = vc.getScaledTouchSlop();
        // The platform's minimum fling velocity is multiplied by 16, so only fast flicks count as
        // a fling dismissal.
        minFlingVelocity = vc.getScaledMinimumFlingVelocity() * 16;
        maxFlingVelocity = vc.getScaledMaximumFlingVelocity();
        // The short animation duration is shared by the slide out, the snap back and the height
        // collapse.
        animationTime = listView.getContext().getResources().getInteger(android.R.integer.config_shortAnimTime);
        this.listView = listView;
        this.callbacks = callbacks;
    }

    @Override
    public boolean onTouch(View view, MotionEvent motionEvent) {
        if (viewWidth < 2) {
            viewWidth = listView.getWidth();
        }

        switch (motionEvent.getActionMasked()) {
            case MotionEvent.ACTION_DOWN: {
                downView = findChild(motionEvent);
                if (downView != null) {
                    downPosition = listView.getPositionForView(downView);
                    // Positions include header rows, so isRow keeps headers and footers from being
                    // swiped.
                    if (downPosition != AdapterView.INVALID_POSITION && isRow(downPosition)
                            && callbacks.canDismiss(downPosition)) {
                        downX = motionEvent.getRawX();
                        downY = motionEvent.getRawY();
                        velocityTracker = VelocityTracker.obtain();
                        velocityTracker.addMovement(motionEvent);
                    } else {
                        downView = null;
                    }
                }
                // Always false, so the list still receives the down and can scroll or click as
                // usual.
                return false;
            }

            case MotionEvent.ACTION_CANCEL: {
                if (velocityTracker == null) {
                    break;
                }
                // Only a row that actually moved needs to be slid back.
                if (downView != null && swiping) {
                    downView.animate().translationX(0).alpha(1).setDuration(animationTime).setListener(null);
                }
                reset();
                break;
            }

            case MotionEvent.ACTION_UP: {
                if (velocityTracker == null) {
                    break;
                }
                float deltaX = motionEvent.getRawX() - downX;
                velocityTracker.addMovement(motionEvent);
                velocityTracker.computeCurrentVelocity(1000);
                float velocityX = velocityTracker.getXVelocity();
                float absVelocityX = Math.abs(velocityX);
                float absVelocityY = Math.abs(velocityTracker.getYVelocity());
                boolean dismiss = false;
                boolean dismissRight = false;
                // The distance rule: beyond half the width in either direction, for example more
                // than 540 px on a 1080 px list; viewWidth / 2 is integer division.
                if (Math.abs(deltaX) > viewWidth / 2 && swiping) {
                    dismiss = true;
                    dismissRight = deltaX > 0;
                } else if (minFlingVelocity <= absVelocityX && absVelocityX <= maxFlingVelocity
                        && absVelocityY < absVelocityX && swiping) {
                    // A fling counts only in the direction of the swipe.
                    dismiss = (velocityX < 0) == (deltaX < 0);
                    // Taken from the velocity, but dismiss already requires the velocity and the
                    // drag to point the same way, so it is the same side as the drag.
                    dismissRight = velocityX > 0;
                }
                if (dismiss && downPosition != ListView.INVALID_POSITION) {
                    // Copied into finals because reset below clears downView and downPosition long
                    // before the animation ends.
                    final View dismissView = downView;
                    final int dismissPosition = downPosition;
                    downView.animate()
                            .translationX(dismissRight ? viewWidth : -viewWidth)
                            .alpha(0)
                            .setDuration(animationTime)
                            .setListener(new AnimatorListenerAdapter() {
                                @Override
                                public void onAnimationEnd(Animator animation) {
                                    performDismiss(dismissView, dismissPosition);
                                }
                            });
                } else if (swiping) {
                    // Neither rule held, so the swiped row returns to its place at full opacity.
                    downView.animate().translationX(0).alpha(1).setDuration(animationTime).setListener(null);
                }
                reset();
                break;
            }

            case MotionEvent.ACTION_MOVE: {
                if (velocityTracker == null) {
                    break;
                }
                velocityTracker.addMovement(motionEvent);
                float deltaX = motionEvent.getRawX() - downX;
                float deltaY = motionEvent.getRawY() - downY;
                // Mostly horizontal means the vertical movement is under half the horizontal one;
                // with slop 16, dx 30 and dy 10 starts a swipe, while dx 30 and dy 20 does not.
                if (Math.abs(deltaX) > slop && Math.abs(deltaY) < Math.abs(deltaX) / 2) {
                    swiping = true;
                    listView.requestDisallowInterceptTouchEvent(true);
                    // The list stops its own handling (scroll, press) of this gesture.
                    MotionEvent cancelEvent = MotionEvent.obtain(motionEvent);
                    // The pointer index bits of the original action are kept when the copy is
                    // turned into a cancel.
                    cancelEvent.setAction(MotionEvent.ACTION_CANCEL
                            | (motionEvent.getActionIndex() << MotionEvent.ACTION_POINTER_INDEX_SHIFT));
                    listView.onTouchEvent(cancelEvent);
                    cancelEvent.recycle();
                }
                if (swiping) {
                    downView.setTranslationX(deltaX);
                    // Opacity falls linearly to 0 at half the width: on a 1000 px list, deltaX 250
                    // gives 1 - 500/1000 = 0.5.
                    downView.setAlpha(Math.max(0f, Math.min(1f, 1f - 2f * Math.abs(deltaX) / viewWidth)));
                    // Consuming the move stops the list from scrolling while a row is swiped.
                    return true;
                }
                // Until swiping starts, moves fall through to false and reach the list.
                break;
            }
        }
        return false;
    }

    /**
     * Turns raw screen coordinates into list-local ones and hit-tests the visible children;
     * returns null when the touch lies between or outside rows.
     */
    private View findChild(MotionEvent motionEvent) {
        Rect rect = new Rect();
        int[] listViewCoords = new int[2];
        listView.getLocationOnScreen(listViewCoords);
        int x = (int) motionEvent.getRawX() - listViewCoords[0];
        int y = (int) motionEvent.getRawY() - listViewCoords[1];
        for (int i = 0; i < listView.getChildCount(); i++) {
            View child = listView.getChildAt(i);
            child.getHitRect(rect);
            if (rect.contains(x, y)) {
                return child;
            }
        }
        return null;
    }

    private boolean isRow(int position) {
        return position >= listView.getHeaderViewsCount()
                && position < listView.getCount() - listView.getFooterViewsCount();
    }

    /**
     * Runs after every UP and CANCEL, so the next ACTION_DOWN starts from no tracker, no view and
     * no swipe.
     */
    private void reset() {
        if (velocityTracker != null) {
            velocityTracker.recycle();
        }
        velocityTracker = null;
        downX = 0;
        downY = 0;
        downView = null;
        downPosition = ListView.INVALID_POSITION;
        swiping = false;
    }

    /**
     * Collapses the slid-out row, then hands its position to the callbacks and restores the row
     * view, which the list reuses.
     */
    private void performDismiss(final View dismissView, final int dismissPosition) {
        final ViewGroup.LayoutParams lp = dismissView.getLayoutParams();
        final int originalHeight = dismissView.getHeight();
        final int originalLpHeight = lp.height;

        // The height shrinks from the measured height to 1 px; each frame writes the animated
        // value into the layout params.
        ValueAnimator animator = ValueAnimator.ofInt(originalHeight, 1).setDuration(animationTime);
        animator.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                // The view is restored only after onDismiss; the height restored is the original
                // layout value, such as WRAP_CONTENT, not the measured pixels.
                callbacks.onDismiss(listView, new int[]{dismissPosition});
                dismissView.setAlpha(1f);
                dismissView.setTranslationX(0);
                lp.height = originalLpHeight;
                dismissView.setLayoutParams(lp);
            }
        });
        animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator valueAnimator) {
                lp.height = (Integer) valueAnimator.getAnimatedValue();
                dismissView.setLayoutParams(lp);
            }
        });
        animator.start();
    }
}
