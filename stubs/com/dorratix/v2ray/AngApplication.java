package com.dorratix.v2ray;

import android.app.Application;

/**
 * Stand-in for the Application class of the host app that part 002 is built into; that app is not
 * in this project. App calls only super.onCreate() on it.
 */
public class AngApplication extends Application {
}
