package com.cocos.lib;

import android.os.Handler;
import android.os.Looper;

/**
 * Stand-in for the Cocos engine's CocosHelper (stubs/): there is no game thread without the
 * engine, so game-thread work is posted to the main looper.
 */
public class CocosHelper {
    private static final Handler MAIN = new Handler(Looper.getMainLooper());

    public static void runOnGameThread(Runnable runnable) {
        MAIN.post(runnable);
    }
}
