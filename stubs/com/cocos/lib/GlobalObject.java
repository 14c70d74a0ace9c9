package com.cocos.lib;

import android.content.Context;

/**
 * Stand-in for the Cocos engine's GlobalObject (stubs/): holds the context CocosActivity set.
 */
public class GlobalObject {
    private static Context sContext;

    static void setContext(Context context) {
        sContext = context;
    }

    public static Context getContext() {
        return sContext;
    }
}
