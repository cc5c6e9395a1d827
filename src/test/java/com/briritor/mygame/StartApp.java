/*
 * Launches the game's first activity under Robolectric, with native graphics on a 360 by 640 dp
 * screen, after starting the community server on the port from the app's gc_server_url string. It
 * waits for the launcher to start another screen, then builds that screen from the started intent.
 * For each screen it prints the visible texts and writes a PNG of its window under target. It
 * asserts nothing and is run on its own.
 */
package com.briritor.mygame;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.telephony.TelephonyManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.io.File;
import java.io.FileOutputStream;
import java.net.URI;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import communityserver.CommunityServer;

/**
 * Starts the app in its host, Robolectric, against the stand-in community server (not part of the test suite):
 * mvn -B test -Dtest=StartApp
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp")
public class StartApp {

	@Test
	public void start() throws Exception {
		Application app = RuntimeEnvironment.getApplication();
		// The port is taken from the URL the app is configured with, so the app's requests reach
		// this server.
		String url = app.getString(app.getResources().getIdentifier("gc_server_url", "string", app.getPackageName()));
		CommunityServer.start(URI.create(url).getPort());
		// the device has no SIM card
		shadowOf((TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE)).setSimState(TelephonyManager.SIM_STATE_ABSENT);

		Activity launcher = Robolectric.buildActivity(GameActivity.class).setup().get();
		Intent next = null;
		// the SDK checks the network on its own thread, then starts its next screen
		for (int i = 0; i < 200 && next == null; i++) {
			// Up to 200 rounds of 50 ms, about ten seconds. The sleep lets the background check
			// progress, and idle runs what it posted to the main thread.
			Thread.sleep(50);
			shadowOf(Looper.getMainLooper()).idle();
			next = shadowOf(app).getNextStartedActivity();
		}
		show("launcher", launcher);
		if (next == null) {
			System.out.println("The launcher started no other screen.");
			return;
		}
		// The class is loaded by the name in the intent's component, and the activity is built
		// with that intent so its extras, such as viewKey, apply.
		Class<? extends Activity> type = Class.forName(next.getComponent().getClassName()).asSubclass(Activity.class);
		Activity screen = Robolectric.buildActivity(type, next).setup().get();
		// Twenty rounds of 50 ms give the new screen's loads time to post their results before the
		// picture is taken.
		for (int i = 0; i < 20; i++) {
			Thread.sleep(50);
			shadowOf(Looper.getMainLooper()).idle();
		}
		// The file is named after viewKey in lower case when the intent has one, otherwise after
		// the activity class.
		show(next.getStringExtra("viewKey") != null ? next.getStringExtra("viewKey").toLowerCase() : type.getSimpleName(), screen);
	}

	private static void show(String name, Activity activity) throws Exception {
		View decor = activity.getWindow().getDecorView();
		System.out.println("== " + name + " (" + activity.getClass().getSimpleName() + ") shows:");
		printTexts(decor);
		// The bitmap takes the decor's laid-out size, which setup measured for the configured
		// screen qualifiers.
		Bitmap bitmap = Bitmap.createBitmap(decor.getWidth(), decor.getHeight(), Bitmap.Config.ARGB_8888);
		decor.draw(new Canvas(bitmap));
		File png = new File("target/start-" + name + ".png");
		try (FileOutputStream out = new FileOutputStream(png)) {
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		System.out.println("== picture: " + png.getAbsolutePath());
	}

	private static void printTexts(View view) {
		// isShown also checks the ancestors, so a hidden group skips its whole subtree.
		if (!view.isShown()) {
			return;
		}
		if (view instanceof TextView) {
			TextView tv = (TextView) view;
			// An empty field prints its hint instead, and a view with neither prints nothing.
			CharSequence text = tv.getText().length() > 0 ? tv.getText() : tv.getHint();
			if (text != null && text.length() > 0) {
				System.out.println("  " + view.getClass().getSimpleName() + ": " + text);
			}
		}
		if (view instanceof ViewGroup) {
			ViewGroup group = (ViewGroup) view;
			for (int i = 0; i < group.getChildCount(); i++) {
				printTexts(group.getChildAt(i));
			}
		}
	}
}
