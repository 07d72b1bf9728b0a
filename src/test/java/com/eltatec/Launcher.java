package com.eltatec;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;

import com.eltatec.config.Globals;
import com.eltatec.stub.GameServer;
import com.eltatec.stub.WebServer;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;

import static org.robolectric.Shadows.shadowOf;

/**
 * Starts the program as its host does: the game-server and web stand-ins listen on free ports of
 * localhost and the app's settings point at them; Robolectric creates the application (EltaTecApp)
 * and launches the manifest's launcher activity; the main looper runs and the screen is saved as a PNG.
 * Run: mvn -q test -Dtest=Launcher   (not part of the plain test run).
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class Launcher {

	public static void main(String[] args) {
		System.exit(new JUnitCore().run(Launcher.class).wasSuccessful() ? 0 : 1);
	}

	@Test
	public void launch() throws Exception {
		GameServer server = new GameServer(0);
		server.start();
		WebServer web = new WebServer(server, 0);
		web.start();
		Globals.m_preferences.edit()
				.putString("gaming_zone_host", server.getHost())
				.putInt("gaming_zone_port", server.getPort())
				.putString("website_url", web.getUrl())
				.commit();

		android.content.Context app = RuntimeEnvironment.getApplication();
		Intent intent = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(app.getPackageName());
		ResolveInfo launcher = app.getPackageManager().resolveActivity(intent, 0);
		intent.setClassName(app, launcher.activityInfo.name);
		@SuppressWarnings("unchecked")
		Class<? extends Activity> cls = (Class<? extends Activity>) Class.forName(launcher.activityInfo.name);
		Activity activity = Robolectric.buildActivity(cls, intent).setup().get();
		shadowOf(Looper.getMainLooper()).idle();

		View root = activity.getWindow().getDecorView();
		Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
		root.draw(new Canvas(bitmap));
		File png = new File(System.getProperty("launcher.png", "target/screen.png")).getAbsoluteFile();
		png.getParentFile().mkdirs();
		try (FileOutputStream out = new FileOutputStream(png)) {
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		System.out.println("Screen of " + cls.getSimpleName() + " saved to " + png);
		web.stop();
		server.stop();
	}
}
