package android.support.v4.view;

/**
 * Stand-in for the Android support library's NestedScrollingChild: a view that starts nested scrolls and
 * hands their distances to a nested-scrolling parent. The framework View already has every method of it
 * (API 21), so the stand-in declares none.
 */
public interface NestedScrollingChild {
}
