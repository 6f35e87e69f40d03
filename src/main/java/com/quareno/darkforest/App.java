/*
 * Application subclass whose startup does only the platform's default initialization.
 */
package com.quareno.darkforest;

import android.app.Application;

public class App extends Application {

    @Override
    public void onCreate() {
        super.onCreate();
    }

}
