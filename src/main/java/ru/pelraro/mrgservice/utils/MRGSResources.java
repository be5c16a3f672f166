/*
 * Looks up resource ids at run time through getIdentifier in the app's own package, for views,
 * drawables and layouts, without compile-time R references.
 */
package ru.pelraro.mrgservice.utils;

import android.content.Context;

/** Resource ids by name; 0 when there is none. */
public final class MRGSResources {
    private MRGSResources() {}

    public static int getViewIdByName(Context context, String name) {
        return getIdentifier(context, name, "id");
    }

    public static int getDrawableIdByName(Context context, String name) {
        return getIdentifier(context, name, "drawable");
    }

    public static int getLayoutByName(Context context, String name) {
        return getIdentifier(context, name, "layout");
    }

    private static int getIdentifier(Context context, String name, String type) {
        // A null context or name gives 0, the same value getIdentifier returns when nothing
        // matches, so callers check a single case.
        if (context == null || name == null) {
            return 0;
        }
        return context.getResources().getIdentifier(name, type, context.getPackageName());
    }
}
