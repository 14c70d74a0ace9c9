package com.cocos.lib;

import android.app.Activity;
import android.os.Bundle;

/**
 * Stand-in for the Cocos engine's activity (stubs/): the engine, its GL view and its JS runtime are
 * not part of this project. It only makes the activity the context that GlobalObject hands out.
 */
public class CocosActivity extends Activity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        GlobalObject.setContext(this);
    }
}
