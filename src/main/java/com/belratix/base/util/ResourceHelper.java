/*
 * Looks up resource ids by name and type in the app's own package, through the Resources of the
 * running Application. Android's getIdentifier gives 0 when no resource of that name and type
 * exists.
 */
package com.belratix.base.util;

import android.content.Context;

import com.belratix.base.RootAppBase;

/**
 * Resource ids by name, in the app's own package.
 */
public class ResourceHelper {

    public static int getLayout(String name) {
        return getIdentifier(name, "layout");
    }

    public static int getId(String name) {
        return getIdentifier(name, "id");
    }

    public static int getAnim(String name) {
        return getIdentifier(name, "anim");
    }

    public static int getString(String name) {
        return getIdentifier(name, "string");
    }

    private static int getIdentifier(String name, String type) {
        Context context = RootAppBase.instance();
        // Needs RootAppBase.onCreate to have run first, since the context comes from its static
        // instance.
        return context.getResources().getIdentifier(name, type, context.getPackageName());
    }
}
