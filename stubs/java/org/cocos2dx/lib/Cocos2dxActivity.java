/*
 * Stand-in for the Cocos2d-x engine's Java activity (org.cocos2dx.lib). The engine itself is not
 * here: this only keeps the running activity and runs what is queued for the GL thread at once.
 */
package org.cocos2dx.lib;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;

public class Cocos2dxActivity extends Activity {

	private static Context sContext = null;

	public static Context getContext() {
		return sContext;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		sContext = this;
	}

	public void runOnGLThread(Runnable runnable) {
		runnable.run();
	}
}
