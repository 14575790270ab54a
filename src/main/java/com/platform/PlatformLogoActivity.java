/*
 * Shows a full-screen splash with the platform logo fading in on a dark background, then opens the
 * login screen and closes itself, using a Handler delay timed to the fade.
 */
package com.platform;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.view.Gravity;
import android.view.ViewGroup.LayoutParams;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.AlphaAnimation;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.fenlaria.yksg.uc.R;
import com.login.LoginActivity;

public class PlatformLogoActivity extends Activity{

	/**
	 * Fade length in milliseconds; with both offsets the splash lasts 200 + 1200 + 200 = 1600 ms
	 * before the login screen opens.
	 */
	private static final int LOGO_DURATION = 1200;
	private static final int LOGO_START_OFFSET = 200;
	private static final int LOGO_END_OFFSET = LOGO_START_OFFSET;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		// Full screen without a title bar.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		getWindow().setFlags(
				WindowManager.LayoutParams.FLAG_FULLSCREEN, 
				WindowManager.LayoutParams.FLAG_FULLSCREEN);
		
		LinearLayout logoLayer = new LinearLayout(this);
		logoLayer.setGravity(Gravity.FILL);
		logoLayer.setBackgroundColor(Color.parseColor("#1F1F1F"));
		// Adding content locks the window features, which is why the title request comes before
		// this call.
		addContentView(logoLayer, new LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.FILL_PARENT));
		
		ImageView logo = new ImageView(this);
		logo.setImageResource(R.drawable.platform_logo);
		logoLayer.addView(logo);
		
		AlphaAnimation anim = new AlphaAnimation(0.0f, 1.0f);
		anim.setDuration(LOGO_DURATION);
		anim.setStartOffset(LOGO_START_OFFSET);
		logo.setAnimation(anim);
		anim.start();
		
		// Delay equals the start offset, the fade and an equal hold, so the logo is fully shown
		// before the switch.
		new Handler().postDelayed(new Runnable() {
			@Override
			public void run() {
				gotoNextActivity();
			}
		}, LOGO_DURATION + LOGO_START_OFFSET + LOGO_END_OFFSET);
	}
	
	private void gotoNextActivity() {
		// left with Back during the logo: the login screen is not opened
		if (isFinishing()) {
			return;
		}
		Intent intent = new Intent(this, LoginActivity.class);
		intent.setFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
		startActivity(intent);
		finish();
		// Zero for both animations removes the exit transition as well, matching the no-animation
		// flag on the intent.
		overridePendingTransition(0, 0);
	}
	
}
