/*
 * Checks the start screen and the welcome picture: the saved theme picks the background and button
 * pictures, the board shows the start picture with the info bar hidden, and an ad view fills the
 * ad layout. The welcome pref counts the launches that showed the welcome picture.
 */
package com.galtelin.android.gm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.google.ads.AdView;

import org.junit.Test;

public class StartTest extends Phone {
	@Test
	public void mainScreenShowsTheSavedTheme() {
		// Theme 2 is stored before launch, and welcome at 3 keeps the welcome picture away.
		prefs().edit().putInt("theme", 2).putInt("welcome", 3).commit();
		gm activity = launch();

		assertEquals(R.drawable.background_rotsnrats, resId(activity.findViewById(R.id.mainLayout).getBackground()));
		assertEquals(R.drawable.button_newgame_rotsnrats, resId(((ImageView) activity.findViewById(R.id.gameButton)).getDrawable()));
		assertEquals(R.drawable.button_settings_rotsnrats, resId(((ImageView) activity.findViewById(R.id.settingsButton)).getDrawable()));
		assertEquals(R.drawable.button_market_rotsnrats, resId(((ImageView) activity.findViewById(R.id.marketButton)).getDrawable()));
		ViewGroup board = activity.findViewById(R.id.gameBoard);
		assertEquals(R.drawable.init_screen, resId(((ImageView) board.getChildAt(0)).getDrawable()));
		assertEquals(View.INVISIBLE, activity.findViewById(R.id.infoLayout).getVisibility());
		assertTrue(((ViewGroup) activity.findViewById(R.id.adLayout)).getChildAt(0) instanceof AdView);
	}

	static ImageView welcome(gm activity) {
		ViewGroup main = activity.findViewById(R.id.mainLayout);
		View last = main.getChildAt(main.getChildCount() - 1);
		// While it shows, the welcome picture is the last child of the main layout; anything else
		// there means it is gone.
		return last instanceof ImageView && resId(((ImageView) last).getDrawable()) == R.drawable.welcome ? (ImageView) last : null;
	}

	@Test
	public void welcomeShowsOnTheFirstThreeLaunchesAndGoesOnATap() {
		for (int i = 1; i <= 3; i++) {
			gm activity = launch();
			ImageView welcome = welcome(activity);
			// The counter rises by one on each launch that shows the welcome picture: 1, 2, 3.
			assertEquals(i, prefs().getInt("welcome", 0));
			if (i == 2) {
				// On the second launch, a touch going down on the settings button, rather than on
				// the picture, also removes it.
				activity.findViewById(R.id.settingsButton).dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 0, 0, 0));
			} else {
				welcome.performClick();
			}
			assertNull(welcome(activity));
			controller.pause().stop().destroy();
		}
		// A fourth launch shows no welcome picture and leaves the counter at 3.
		assertNull(welcome(launch()));
		assertEquals(3, prefs().getInt("welcome", 0));
	}
}
