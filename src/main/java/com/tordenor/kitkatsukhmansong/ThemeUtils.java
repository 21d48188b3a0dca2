/*
 * Looks up theme attributes on a context: colours and resource ids through resolveAttribute, and
 * text colours through a styled-attributes array. A helper wraps a context in another theme.
 */
package com.tordenor.kitkatsukhmansong;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.util.TypedValue;
import android.view.ContextThemeWrapper;

/** Reads colours and resources from a context's theme. */
final class ThemeUtils {
    private ThemeUtils() {
    }

    /** The colour the theme gives the attribute, 0 when it has none. */
    static int resolveColor(Context context, int attr) {
        TypedValue value = new TypedValue();
        // A result of 0 is also fully transparent black, so a caller cannot tell it apart from an
        // attribute the theme lacks.
        if (!context.getTheme().resolveAttribute(attr, value, true))
            return 0;
        // With references resolved, a colour resource leaves its id, which is then read through
        // the resources with the theme; a literal colour sits in data.
        return value.resourceId != 0 ? context.getResources().getColor(value.resourceId, context.getTheme()) : value.data;
    }

    /** The resource (e.g. a theme overlay) the attribute names, 0 when none. */
    static int resolveResourceId(Context context, int attr) {
        TypedValue value = new TypedValue();
        if (!context.getTheme().resolveAttribute(attr, value, true))
            return 0;
        return value.resourceId;
    }

    static Context createThemedContext(Context context, int themeRes) {
        // The wrapper applies themeRes over a copy of the base context's theme and leaves the base
        // theme as it was.
        return new ContextThemeWrapper(context, themeRes);
    }

    static int getPrimaryTextColor(Context context) {
        return getTextColor(context, android.R.attr.textColorPrimary, Color.BLACK);
    }

    static int getSecondaryTextColor(Context context, int fallback) {
        return getTextColor(context, android.R.attr.textColorSecondary, fallback);
    }

    private static int getTextColor(Context context, int attr, int fallback) {
        TypedArray a = context.obtainStyledAttributes(new int[]{attr});
        try {
            return a.getColor(0, fallback);
        } finally {
            // The array must be recycled once it is read and not touched afterwards; the finally
            // block does this even if getColor throws.
            a.recycle();
        }
    }
}
