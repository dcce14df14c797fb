/*
 * Walks the options menu: onCreateOptionsMenu fills a menu taken from a PopupMenu, and then each
 * item is selected in turn through onOptionsItemSelected. Help, license, system requirements and
 * about each open an AlertDialog with their own title and message, settings opens the themes
 * dialog, and quit asks first.
 */
package com.galtelin.android.gm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.view.Menu;
import android.widget.PopupMenu;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;

public class MenuTest extends Phone {
	gm activity = null;
	Menu menu;

	void open(int item) {
		// onOptionsItemSelected must report the item as handled.
		assertTrue(activity.onOptionsItemSelected(menu.findItem(item)));
	}

	@Test
	public void eachItemOpensItsDialogAndQuitClosesTheActivity() {
		prefs().edit().putInt("welcome", 3).commit();
		activity = launch();
		// A PopupMenu supplies a real Menu for onCreateOptionsMenu to fill.
		menu = new PopupMenu(activity, activity.findViewById(R.id.mainLayout)).getMenu();
		assertTrue(activity.onCreateOptionsMenu(menu));
		assertEquals(6, menu.size());

		int[][] texts = { { R.id.help, R.string.help_title, R.string.help_string }, { R.id.license, R.string.eula_title, R.string.eula_string },
				{ R.id.sysreq, R.string.sysreq_title, R.string.sysreq_string }, { R.id.about, R.string.about_title, R.string.about_string } };
		for (int[] t : texts) {
			open(t[0]);
			AlertDialog alert = ShadowAlertDialog.getLatestAlertDialog();
			assertEquals(activity.getString(t[1]), shadowOf(alert).getTitle().toString());
			assertEquals(activity.getString(t[2]), shadowOf(alert).getMessage().toString());
			alert.dismiss();
		}

		open(R.id.settings);
		assertTrue(dialog().findViewById(R.id.galleryThemes) != null);
		dialog().dismiss();

		open(R.id.quit);
		Dialog quit = dialog();
		// Cancel closes the quit dialog and leaves the activity running, and only the quit button
		// finishes it.
		quit.findViewById(R.id.cancelButt).performClick();
		assertFalse(quit.isShowing());
		assertFalse(activity.isFinishing());
		open(R.id.quit);
		dialog().findViewById(R.id.quitButt).performClick();
		assertTrue(activity.isFinishing());
	}
}
