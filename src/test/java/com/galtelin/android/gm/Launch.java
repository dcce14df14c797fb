/*
 * Renders the start screen to a PNG: it launches gm, lets the main looper run for 100 ms, draws
 * the window's decor view into an ARGB bitmap and writes it to the file named by the screen system
 * property. Native graphics mode makes the drawing produce real pixels.
 */
package com.galtelin.android.gm;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import java.io.File;
import java.io.FileOutputStream;

import org.junit.Test;
import org.robolectric.annotation.GraphicsMode;

/** The README's start command: launches gm and writes what the screen shows to target/screen.png. */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Launch extends Phone {
	@Test
	public void start() throws Exception {
		View screen = launch().getWindow().getDecorView();
		idle(100);
		Bitmap picture = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
		screen.draw(new Canvas(picture));
		// Without the property, the file is target/screen.png.
		File file = new File(System.getProperty("screen", "target/screen.png"));
		try (FileOutputStream out = new FileOutputStream(file)) {
			picture.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		System.out.println("Screen written to " + file.getAbsolutePath());
	}
}
