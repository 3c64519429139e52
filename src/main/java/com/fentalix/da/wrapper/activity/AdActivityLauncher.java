/*
 * Trampoline activity that opens the points platform's offer wall through AdController.showMore,
 * passing itself as the activity context, then finishes at once.
 */
package com.fentalix.da.wrapper.activity;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.fentalix.da.wrapper.AdController;

/**
 * 打开积分平台积分墙的界面
 */
public class AdActivityLauncher extends Activity {

    public static void launchByActivity(Context context) {
        // NEW_TASK lets this start from an application or service context, not only from an
        // Activity.
        context.startActivity(new Intent(context, AdActivityLauncher.class)
            .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        AdController.getInstance().showMore(this);
        finish();
    }
}
