package android.support.v4.view;

import android.view.View;
import android.view.ViewParent;

/**
 * Stand-in for the Android support library's NestedScrollingChildHelper: does the child's side of a nested
 * scroll for a View that overrides the View nested-scrolling methods, through the framework's ViewParent
 * nested-scrolling callbacks (API 21). Only touch scrolls (type 0) exist here.
 */
public class NestedScrollingChildHelper {

    private final View view;
    private ViewParent nestedParent;
    private int[] tempConsumed;

    private boolean nestedScrollingEnabled;

    public NestedScrollingChildHelper(View view) {
        this.view = view;
    }

    public void setNestedScrollingEnabled(boolean enabled) {
        if (nestedScrollingEnabled && !enabled) {
            stopNestedScroll(0);
        }
        nestedScrollingEnabled = enabled;
    }

    public boolean isNestedScrollingEnabled() {
        return nestedScrollingEnabled;
    }

    public boolean hasNestedScrollingParent(int type) {
        return nestedParent != null;
    }

    public boolean startNestedScroll(int axes, int type) {
        if (hasNestedScrollingParent(type)) {
            return true;
        }
        if (nestedScrollingEnabled) {
            View child = view;
            for (ViewParent p = view.getParent(); p != null; p = p.getParent()) {
                if (p.onStartNestedScroll(child, view, axes)) {
                    nestedParent = p;
                    p.onNestedScrollAccepted(child, view, axes);
                    return true;
                }
                if (p instanceof View) {
                    child = (View) p;
                }
            }
        }
        return false;
    }

    public void stopNestedScroll(int type) {
        if (nestedParent != null) {
            nestedParent.onStopNestedScroll(view);
            nestedParent = null;
        }
    }

    public boolean dispatchNestedScroll(int dxConsumed, int dyConsumed, int dxUnconsumed, int dyUnconsumed,
            int[] offsetInWindow) {
        if (nestedScrollingEnabled && nestedParent != null) {
            if (dxConsumed != 0 || dyConsumed != 0 || dxUnconsumed != 0 || dyUnconsumed != 0) {
                int[] start = locationInWindow(offsetInWindow);
                nestedParent.onNestedScroll(view, dxConsumed, dyConsumed, dxUnconsumed, dyUnconsumed);
                setOffset(offsetInWindow, start);
                return true;
            }
            setOffset(offsetInWindow, null);
        }
        return false;
    }

    public boolean dispatchNestedPreScroll(int dx, int dy, int[] consumed, int[] offsetInWindow) {
        if (nestedScrollingEnabled && nestedParent != null) {
            if (dx != 0 || dy != 0) {
                int[] start = locationInWindow(offsetInWindow);
                if (consumed == null) {
                    if (tempConsumed == null) {
                        tempConsumed = new int[2];
                    }
                    consumed = tempConsumed;
                }
                consumed[0] = 0;
                consumed[1] = 0;
                nestedParent.onNestedPreScroll(view, dx, dy, consumed);
                setOffset(offsetInWindow, start);
                return consumed[0] != 0 || consumed[1] != 0;
            }
            setOffset(offsetInWindow, null);
        }
        return false;
    }

    public boolean dispatchNestedFling(float velocityX, float velocityY, boolean consumed) {
        return nestedScrollingEnabled && nestedParent != null && nestedParent.onNestedFling(view, velocityX, velocityY, consumed);
    }

    public boolean dispatchNestedPreFling(float velocityX, float velocityY) {
        return nestedScrollingEnabled && nestedParent != null && nestedParent.onNestedPreFling(view, velocityX, velocityY);
    }

    private int[] locationInWindow(int[] offsetInWindow) {
        if (offsetInWindow == null) {
            return null;
        }
        int[] location = new int[2];
        view.getLocationInWindow(location);
        return location;
    }

    /** The view's move in the window since {@code start}, or none when {@code start} is null. */
    private void setOffset(int[] offsetInWindow, int[] start) {
        if (offsetInWindow == null) {
            return;
        }
        offsetInWindow[0] = 0;
        offsetInWindow[1] = 0;
        if (start != null) {
            int[] now = locationInWindow(offsetInWindow);
            offsetInWindow[0] = now[0] - start[0];
            offsetInWindow[1] = now[1] - start[1];
        }
    }
}
