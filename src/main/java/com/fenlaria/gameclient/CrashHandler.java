/*
 * Builds a crash notice in code, with no layout resource: a centred vertical column holding a
 * message and a button, and tapping the button finishes this activity.
 */
package com.fenlaria.gameclient;

import android.app.Activity;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

/**
 * The screen GameActivity.onNativeCrashed opens: says the game stopped, and one button closes it.
 */
public class CrashHandler extends Activity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		LinearLayout layout = new LinearLayout(this);
		layout.setOrientation(LinearLayout.VERTICAL);
		layout.setGravity(Gravity.CENTER);
		TextView message = new TextView(this);
		message.setText("游戏已停止运行");
		layout.addView(message);
		Button close = new Button(this);
		close.setText("关闭");
		close.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Only this activity ends; the button does not stop the process or touch other
				// activities.
				finish();
			}
		});
		layout.addView(close);
		setContentView(layout);
	}
}
