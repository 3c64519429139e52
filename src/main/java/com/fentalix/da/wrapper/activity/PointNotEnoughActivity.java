/*
 * Shows a fixed out-of-points message in a TextView built in code, with no layout resource.
 */
package com.fentalix.da.wrapper.activity;

import android.app.Activity;
import android.os.Bundle;
import android.widget.TextView;

/**
 * 积分不足的提示界面
 */
public class PointNotEnoughActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        TextView textView = new TextView(this);
        textView.setText("积分不足，无法使用该功能");
        setContentView(textView);
    }
}
