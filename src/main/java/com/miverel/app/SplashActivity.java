/*
 * Splash screen that sets its layout and at once opens MainActivity, finishing itself.
 */
package com.miverel.app;

import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

import androidx.appcompat.app.AppCompatActivity;

public final class SplashActivity extends AppCompatActivity {

    private static final String TAG = "SplashActivity";

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // 无广告，直接跳转主界面
        setContentView(ResourceIds.layout.activity_splash);
        Log.i(TAG, "SplashActivity：无广告启动页，跳转 MainActivity");
        goToMainActivity();
    }

    private void goToMainActivity() {
        Intent main = new Intent(SplashActivity.this, MainActivity.class);
        startActivity(main);
        // finish() removes the splash from the back stack, so Back in MainActivity does not return
        // here.
        finish();
    }
}
