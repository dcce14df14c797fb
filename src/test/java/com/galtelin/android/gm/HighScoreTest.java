/*
 * Tests the high score dialog reached from the congratulations after an Easy win, either against a
 * ScoreServer started on port 80 or with no server at all. post seeds the server with other
 * players through HTTPPoster, highScores reaches the dialog with a total of 149, and answer polls
 * the main looper until the background reply fills the list. The submit test holds the server's
 * lock from another thread to show that the click returns before any reply.
 */
package com.galtelin.android.gm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.apache.http.util.EntityUtils;
import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

import scores.ScoreServer;

public class HighScoreTest extends Phone {
	static final String URL = "http://www.scores.example/gm/highscore/storescore.php";

	/** Wins Easy from a total of 100 (+49) and opens the high scores from the congratulations. */
	Dialog highScores() {
		// These are stored before launch: welcome at 3 hides the welcome picture, and 100 plus
		// Easy's 49 gives the 149 seen in the rankings.
		prefs().edit().putInt("welcome", 3).putInt("score", 100).commit();
		// This is a plain GameTest whose @Before never runs here; it lends choose and solve, and
		// its activity is set by hand.
		GameTest game = new GameTest();
		game.activity = launch();
		game.choose(1);
		game.solve(2, 3, 2);
		dialog().findViewById(R.id.highScoreButt).performClick();
		return dialog();
	}

	static void post(String name, int score, String device) throws Exception {
		Map<String, String> fields = new HashMap<String, String>();
		fields.put("name", name);
		fields.put("score", String.valueOf(score));
		// The server recomputes this check and refuses the post on a mismatch; for Amy with 50 it
		// is (3 + 50 + 3) * 7 - 11 = 381.
		fields.put("code", String.valueOf((name.length() + score + 3) * 7 - 11));
		fields.put("unicode", device);
		// The reply is read to its end and closed, and its content is not checked.
		EntityUtils.consume(HTTPPoster.doPost(URL, fields).getEntity());
	}

	static String row(ListView list, int i) {
		// Each item is HTML, and fromHtml drops the markup so that rows compare as plain text.
		return android.text.Html.fromHtml((String) list.getAdapter().getItem(i)).toString();
	}

	/** Idles the main looper until the server's answer, fetched in the background, fills the list. */
	static ListView answer(Dialog scores) throws InterruptedException {
		ListView list = scores.findViewById(R.id.scorersList);
		// The loop runs at most 500 rounds of 10 ms, about five seconds, each running the main
		// looper's posted tasks; the list comes back without an adapter if no answer arrived.
		for (int i = 0; i < 500 && list.getAdapter() == null; i++) {
			Thread.sleep(10);
			idle(0);
		}
		return list;
	}

	@Test
	public void submitListsTheRankingWithTheOwnRowHighlightedAndKeepsTheName() throws Exception {
		ScoreServer server = new ScoreServer(80);
		try {
			for (int i = 1; i <= 12; i++) {
				// Twelve players from 999 down to 988, each on its own device, rank above Ann's
				// 149, while Amy's 50 ranks below.
				post("Zed" + i, 1000 - i, "device-1" + i);
			}
			post("Amy", 50, "device-0003");
			Dialog scores = highScores();
			EditText name = scores.findViewById(R.id.highScoresName);
			// Before any name is saved, the field offers Player.
			assertEquals("Player", name.getText().toString());
			name.setText("Ann");
			// another thread holds the lock that the stand-in's store() takes, so the server can't answer yet
			CountDownLatch busy = new CountDownLatch(1), done = new CountDownLatch(1);
			new Thread(() -> {
				synchronized (server) {
					busy.countDown();
					try {
						done.await(5, TimeUnit.SECONDS);
					} catch (InterruptedException e) {
					}
				}
			}).start();
			// This waits until the thread holds the lock, so the submit meets a blocked server.
			busy.await();
			scores.findViewById(R.id.highScoresSubmit).performClick();
			idle(0);
			// the click has come back without waiting for the server
			assertNull(((ListView) scores.findViewById(R.id.scorersList)).getAdapter());
			// Releasing the lock lets store answer.
			done.countDown();

			ListView list = answer(scores);
			// The 12 seeded players plus Amy plus this device's new row make 14.
			assertEquals(14, list.getCount());
			assertEquals("1. Zed1 999", row(list, 0));
			assertEquals("13. Ann 149", row(list, 12));
			assertEquals("14. Amy 50", row(list, 13));
			// The own row is green and the others are blue.
			assertEquals(R.drawable.bar_green, resId(list.getAdapter().getView(12, null, list).getBackground()));
			assertEquals(R.drawable.bar_blue, resId(list.getAdapter().getView(13, null, list).getBackground()));
			// the own row is selected: the list shows it, scrolled down from the top
			assertTrue(list.getFirstVisiblePosition() > 0 && list.getLastVisiblePosition() >= 12);
			// The submitted name is saved for the next time.
			assertEquals("Ann", prefs().getString("player", null));
		} finally {
			server.stop();
		}
	}

	@Test
	public void aTabletWithNoDeviceIdGetsTheRanking() throws Exception {
		ScoreServer server = new ScoreServer(80);
		try {
			post("Zed", 999, "device-0002");
			Dialog scores = highScores();
			// The id is cleared after launch and before submit, so the submit carries no device
			// id.
			deviceId(null);
			scores.findViewById(R.id.highScoresSubmit).performClick();
			ListView list = answer(scores);
			assertEquals(2, list.getCount());
			// Player is the default name, ranked at 149 behind Zed's 999.
			assertEquals("2. Player 149", row(list, 1));
		} finally {
			server.stop();
		}
	}

	@Test
	public void anEmptyNameSendsNothingAndNoServerGivesOneCouldNotLoadRow() throws Exception {
		Dialog scores = highScores();
		EditText name = scores.findViewById(R.id.highScoresName);
		name.setText("");
		// With the name empty, the click only toasts: the field stays and no list is filled.
		scores.findViewById(R.id.highScoresSubmit).performClick();
		assertEquals(controller.get().getString(R.string.toast_fullname), ShadowToast.getTextOfLatestToast());
		assertEquals(View.VISIBLE, name.getVisibility());
		assertNull(((ListView) scores.findViewById(R.id.scorersList)).getAdapter());

		name.setText("Ann");
		// No server runs in this test, so the connection fails, giving a toast and a single row
		// with the could-not-load text.
		scores.findViewById(R.id.highScoresSubmit).performClick();
		ListView list = answer(scores);
		assertEquals(controller.get().getString(R.string.toast_nocon), ShadowToast.getTextOfLatestToast());
		assertEquals(1, list.getCount());
		assertEquals(controller.get().getString(R.string.toast_noload), row(list, 0));

		// The play button leads back to the level dialog.
		scores.findViewById(R.id.highScoresPlay).performClick();
		assertEquals(R.id.buttonLevel_1, dialog().findViewById(R.id.buttonLevel_1).getId());
	}
}
