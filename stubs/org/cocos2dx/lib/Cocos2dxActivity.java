/*
 * Stand-in for the cocos2d-x engine's Cocos2dxActivity: an Activity that loads the game library
 * named by the manifest meta-data "android.app.lib_name", as the engine does, and runs the work
 * handed to runOnGLThread in order on one game thread. It draws nothing.
 */
package org.cocos2dx.lib;

import android.app.Activity;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class Cocos2dxActivity extends Activity {
    private static final ExecutorService glThread =
            Executors.newSingleThreadExecutor(runnable -> new Thread(runnable, "GLThread"));

    private boolean enableVirtualButton = true;

    public void setEnableVirtualButton(boolean value) {
        enableVirtualButton = value;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        try {
            ActivityInfo info = getPackageManager().getActivityInfo(getIntent().getComponent(),
                    PackageManager.GET_META_DATA);
            System.loadLibrary(info.metaData.getString("android.app.lib_name"));
        } catch (PackageManager.NameNotFoundException e) {
            throw new IllegalStateException("the game library is not named", e);
        }
    }

    public void runOnGLThread(Runnable runnable) {
        glThread.execute(runnable);
    }
}
