package com.fenvivo.nisasabyanyahabibalqolbi;

import android.content.Context;
import android.util.TypedValue;
import android.view.ContextThemeWrapper;

/** Reads colours and styles from a theme. */
public final class ThemeUtils {
    private ThemeUtils() {
    }

    /** The resource a theme attribute points at, or 0. */
    public static int getAttrResourceId(Context context, int attr) {
        TypedValue value = new TypedValue();
        return context.getTheme().resolveAttribute(attr, value, false) ? value.data : 0;
    }

    /** A context with the given theme laid over the context's own. */
    public static Context resolveTheme(Context context, int themeResId) {
        return new ContextThemeWrapper(context, themeResId);
    }

    /** The theme's primary text colour. */
    public static int getTextColor(Context themed) {
        return getAttrColor(themed, android.R.attr.textColorPrimary);
    }

    /** The active colour, half as opaque: for indicators that are off. */
    public static int getInactiveColor(Context themed, int activeColor) {
        return (activeColor & 0x00FFFFFF) | (((activeColor >>> 24) / 2) << 24);
    }

    /** A colour attribute of the theme, or -1 when it has none. */
    public static int getAttrColor(Context context, int attr) {
        TypedValue value = new TypedValue();
        if (!context.getTheme().resolveAttribute(attr, value, true)) {
            return -1;
        }
        return value.resourceId != 0 ? context.getResources().getColorStateList(value.resourceId,
                context.getTheme()).getDefaultColor() : value.data;
    }
}
