/*
 * Runs one Robolectric test from a plain main method and exits with status 0 only when it passed,
 * printing each failure's trace otherwise. The test builds the launcher screen, prints the visible
 * texts of its view tree indented by depth, then sizes, lays out and draws the whole window into a
 * bitmap saved as a PNG file.
 */
package com.elsania.relatorios;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.junit.runner.notification.Failure;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

/**
 * The start: opens the launcher ActivityMain on the Robolectric Android host (SDK 35), prints the
 * texts on its screen and writes a picture of it to target/screen-main.png. Run it with
 * `mvn -B test-compile exec:exec`.
 */
public class StartApp {

	public static void main(String[] args) {
		Result result = JUnitCore.runClasses(Screen.class);
		for (Failure failure : result.getFailures()) {
			System.err.println(failure.getTrace());
		}
		System.exit(result.wasSuccessful() ? 0 : 1);
	}

	@RunWith(RobolectricTestRunner.class)
	@GraphicsMode(GraphicsMode.Mode.NATIVE)
	public static class Screen {
		@Test
		public void show() throws Exception {
			Activity activity = Robolectric.buildActivity(ActivityMain.class).setup().get();
			View root = activity.getWindow().getDecorView();
			print(root, "");
			// Exact specs force the window to 720×1280 so layout and drawing match the bitmap's
			// size.
			root.measure(View.MeasureSpec.makeMeasureSpec(720, View.MeasureSpec.EXACTLY),
					View.MeasureSpec.makeMeasureSpec(1280, View.MeasureSpec.EXACTLY));
			root.layout(0, 0, 720, 1280);
			Bitmap bitmap = Bitmap.createBitmap(720, 1280, Bitmap.Config.ARGB_8888);
			Canvas canvas = new Canvas(bitmap);
			// Painting white first keeps uncovered areas from staying transparent in the PNG.
			canvas.drawColor(Color.WHITE);
			root.draw(canvas);
			try (FileOutputStream out = new FileOutputStream("target/screen-main.png")) {
				bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
			}
			System.out.println("Screen written to target/screen-main.png");
		}

		private static void print(View view, String indent) {
			// A view that is not visible is skipped along with all of its children.
			if (view.getVisibility() != View.VISIBLE) {
				return;
			}
			if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
				System.out.println(indent + ((TextView) view).getText());
			}
			// Marks where a list sits in the printed tree.
			if (view instanceof ListView) {
				System.out.println(indent + "[list]");
			}
			if (view instanceof ViewGroup) {
				ViewGroup group = (ViewGroup) view;
				for (int i = 0; i < group.getChildCount(); i++) {
					print(group.getChildAt(i), indent + "  ");
				}
			}
		}
	}
}
