package com.fenlaria.yksg.uc;

import android.app.Activity;
import android.app.Service;
import android.content.Intent;

import com.fenlaria.gameclient.GameActivity;
import com.platform.PlatformLogoActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import stubs.GameServer;

/**
 * The start (not part of the test suite): launches PlatformLogoActivity as Android would, with the
 * SD card in and the game servers' stand-in serving stubs/server, does the system's part until
 * GameActivity is up, and prints each screen with its texts and each request the server got.
 */
@RunWith(RobolectricTestRunner.class)
public class AppStart {

	@Test
	public void start() throws Exception {
		AppRun.freshPhone();
		Intent launch = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER);
		Activity screen = Robolectric.buildActivity(PlatformLogoActivity.class, launch).setup().get();
		print(screen);
		// Gives up silently after 60 s of real time, still printing the server's requests.
		long end = System.currentTimeMillis() + 60000;
		while (!(screen instanceof GameActivity) && System.currentTimeMillis() < end) {
			AppRun.idle(100);
			Service service;
			// All started services are created first, so downloads can run before the next screen
			// opens.
			while ((service = AppRun.nextService()) != null) {
				System.out.println("service: " + service.getClass().getName());
			}
			// Without a new activity the current screen stays and is printed again if its texts
			// changed.
			Activity next = AppRun.nextActivity();
			if (next != null) {
				screen = next;
			}
			print(screen);
		}
		for (String request : GameServer.requests()) {
			System.out.println("server got: " + request);
		}
	}

	/**
	 * Only a changed line is printed, so the output lists each new screen state once.
	 */
	private static String last = "";

	private static void print(Activity screen) {
		String line = "screen: " + screen.getClass().getSimpleName() + " "
				+ AppRun.texts(screen).replace("\n", "");
		if (!line.equals(last)) {
			System.out.println(line);
			last = line;
		}
	}
}
