/*
 * Resolves the launcher activity from the package manager's launch intent instead of naming a
 * class, builds it through the full setup and reads its preference screen. Each top-level row is
 * printed as its title, a check mark for two-state rows and any summary. The decor view is then
 * drawn with native graphics into a bitmap that is saved as a PNG.
 */
package com.quasadex.app.eyesprotector;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceScreen;
import android.preference.TwoStatePreference;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.io.FileOutputStream;

/**
 * The start: opens the launcher activity as Android does, prints the rows it shows and writes the
 * window to target/screen.png. Run it with mvn -B test -Dtest=Start
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class Start {
	@Test
	@SuppressWarnings({ "deprecation", "unchecked" })
	public void start() throws Exception {
		Context context = RuntimeEnvironment.getApplication();
		Intent launch = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
		Class<? extends Activity> launcher = (Class<? extends Activity>) Class.forName(launch.getComponent().getClassName());
		// The cast throws ClassCastException if the manifest's launcher is not a
		// PreferenceActivity.
		PreferenceActivity activity = (PreferenceActivity) Robolectric.buildActivity(launcher, launch).setup().get();
		PreferenceScreen screen = activity.getPreferenceScreen();
		// Only direct children of the screen are listed; rows nested inside categories are not
		// expanded.
		for (int i = 0; i < screen.getPreferenceCount(); i++) {
			Preference row = screen.getPreference(i);
			String checked = row instanceof TwoStatePreference
					? (((TwoStatePreference) row).isChecked() ? " [x]" : " [ ]") : "";
			System.out.println(row.getTitle() + checked + (row.getSummary() == null ? "" : " - " + row.getSummary()));
		}
		View root = activity.getWindow().getDecorView();
		// The size comes from the laid-out decor view; the configured 360x640dp at xhdpi (2 pixels
		// per dp) gives a 720x1280 pixel screen.
		Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
		root.draw(new Canvas(bitmap));
		try (FileOutputStream out = new FileOutputStream("target/screen.png")) {
			// PNG is lossless, so the quality of 100 has no effect; the target directory must
			// already exist, or FileOutputStream throws.
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		System.out.println("Screen written to target/screen.png");
	}
}
