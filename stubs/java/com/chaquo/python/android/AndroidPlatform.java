// Stand-in for Chaquopy's AndroidPlatform (see Python.java): it hands the app's context to Python.start.
package com.chaquo.python.android;

import android.content.Context;

public class AndroidPlatform {

    private final Context context;

    public AndroidPlatform(Context context) {
        this.context = context;
    }

    public Context getContext() {
        return context;
    }
}
