/*
 * Stores the running application in a static field during onCreate so getAppContext can hand out
 * its context; before onCreate has run, that field is null.
 */
package com.obvizo.v2;

import android.app.Application;
import android.content.Context;

/**
 * The application: keeps itself so that code without a context of its own can reach the app's.
 */
public class GBApplication extends Application {
    private static GBApplication sInstance;

    @Override
    public void onCreate() {
        super.onCreate();
        sInstance = this;
    }

    public static Context getAppContext() {
        return sInstance.getApplicationContext();
    }
}
