/*
 * Changes every setting during an Easy game and saves them: opening settings pauses the game, the
 * checkboxes turn sound and vibration off, and choosing the second theme in the gallery updates
 * its name and shows a hint. Saving writes the three prefs, repaints the background and each fruit
 * in the new theme, and resumes the game.
 */
package com.galtelin.android.gm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.Gallery;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

public class SettingsTest extends Phone {
	@Test
	public void saveKeepsTheSettingsAndRepaintsTheScreenAndTheBoard() {
		prefs().edit().putInt("welcome", 3).commit();
		gm activity = launch();
		activity.findViewById(R.id.gameButton).performClick();
		dialog().findViewById(R.id.buttonLevel_1).performClick();
		// A second of play leaves the game running when settings opens.
		idle(1000);

		activity.findViewById(R.id.settingsButton).performClick();
		assertEquals(activity.getString(R.string.game_paused), ShadowToast.getTextOfLatestToast());
		Dialog settings = dialog();
		((CheckBox) settings.findViewById(R.id.cbSound)).setChecked(false);
		((CheckBox) settings.findViewById(R.id.cbVibration)).setChecked(false);
		Gallery themes = settings.findViewById(R.id.galleryThemes);
		themes.setSelection(1);
		// The gallery's selection listener runs on the looper, and idle lets it update the theme
		// name.
		idle(0);
		assertEquals("Berries", ((TextView) settings.findViewById(R.id.themesName)).getText().toString());
		themes.performItemClick(themes.getSelectedView(), 1, 1);
		assertEquals(activity.getString(R.string.themes_1hint), ShadowToast.getTextOfLatestToast());
		settings.findViewById(R.id.buttonSave).performClick();

		assertFalse(prefs().getBoolean("sound", true));
		assertFalse(prefs().getBoolean("vibrate", true));
		assertEquals(1, prefs().getInt("theme", 0));
		assertEquals(R.drawable.background_berries, resId(activity.findViewById(R.id.mainLayout).getBackground()));
		ViewGroup board = activity.findViewById(R.id.gameBoard);
		for (int i = 0; i < board.getChildCount(); i++) {
			Fruit fruit = (Fruit) board.getChildAt(i);
			// Easy has two sides, so a fruit shows the a picture at state 0 and the b picture
			// otherwise.
			int expected = fruit.state == 0 ? R.drawable.fruit_a_berries : R.drawable.fruit_b_berries;
			assertEquals(expected, resId(fruit.getDrawable()));
		}
		assertEquals(activity.getString(R.string.game_resumed), ShadowToast.getTextOfLatestToast());
		assertTrue(activity.findViewById(R.id.infoLayout).isShown());
	}
}
