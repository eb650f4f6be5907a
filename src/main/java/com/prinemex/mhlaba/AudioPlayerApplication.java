/*
 * Hands the application to NetworkUtil.init when the app process starts.
 */
package com.prinemex.mhlaba;

import android.app.Application;

public class AudioPlayerApplication extends Application {

    @Override
    public void onCreate() {
        super.onCreate();
        NetworkUtil.init(this);
    }
}
