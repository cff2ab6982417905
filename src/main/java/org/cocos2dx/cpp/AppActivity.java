package org.cocos2dx.cpp;

import android.app.Activity;
import android.os.Bundle;

import java.io.File;

/**
 * The game's activity: it loads the game library that SplashActivity downloaded. The engine that
 * runs the game in it is not part of this project.
 */
public class AppActivity extends Activity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        System.load(new File(getFilesDir(), SplashActivity.SO_NAME).getAbsolutePath());
    }
}
