/*
 * Sets up process-wide state when the application starts: the default uncaught exception handler
 * is installed first, then Smooch is set up. setupSmooch reads the stored user ID and initializes
 * Smooch under that ID.
 */
package com.callavex.main;

import android.app.Application;
import android.content.Context;

import com.callavex.datastorage.InfoStorage;
import com.callavex.utils.TopExceptionHandler;

import io.smooch.core.Settings;
import io.smooch.core.Smooch;

public class CallavexApplication extends Application {
    @Override
    public void onCreate(){
        super.onCreate();

        //set up uncaught exception logging
        Thread.setDefaultUncaughtExceptionHandler(new TopExceptionHandler(getApplicationContext()));

        //setup Smooch
        setupSmooch(this, getApplicationContext());
    }


    public static void setupSmooch (Application app, Context context) {

        String userUid = InfoStorage.getUserID(context);
        Settings settings = new Settings("YOUR_SMOOCH_APP_TOKEN");

        // When no user ID is stored, Smooch.init is not called at all by this method.
        if (userUid!=null) {
            settings.setUserId(userUid);
            Smooch.init(app, settings);
        }
    }


}
