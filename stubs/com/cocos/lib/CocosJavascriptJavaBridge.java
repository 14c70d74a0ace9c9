package com.cocos.lib;

import android.util.Log;

/**
 * Stand-in for the Cocos engine's JS bridge (stubs/): there is no JS engine here, so each script
 * that would run in the game's JS is logged under the tag {@link #TAG}. Runs and tests read it
 * there.
 */
public class CocosJavascriptJavaBridge {
    public static final String TAG = "CocosJS";

    public static void evalString(String script) {
        Log.i(TAG, script);
    }
}
