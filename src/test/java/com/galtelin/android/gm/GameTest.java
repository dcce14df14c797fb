/*
 * Drives the game screen: start launches with the welcome counter at 3, choose opens the level
 * dialog and taps a level, fruit finds a board cell by its coordinates, and solve lays a board
 * that one tap finishes. A tap adds one to the state of a fruit and of its neighbours, wrapping at
 * the level's side count. Scores are checked by moving the main looper's clock with idle, which
 * takes one point a second.
 */
package com.galtelin.android.gm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

public class GameTest extends Phone {
	// levelFormat's columns and rows, levels 0 to 3
	static final int[] levelColumns = { 2, 2, 3, 4 };
	static final int[] levelRows = { 2, 3, 3, 4 };

	/**
	 * HighScoreTest sets this by hand, since it uses choose and solve without start running.
	 */
	gm activity;

	@Before
	public void start() {
		// 3 keeps the welcome picture off the board, and it has to be stored before launch.
		prefs().edit().putInt("welcome", 3).commit();
		activity = launch();
	}

	/** New game, then the level button with this tag. */
	Dialog choose(int level) {
		// Level buttons carry their number as a string tag, 1 for Easy up to 4 for Maniac; idle(0)
		// runs what the click posted, so the board and the first score are ready when this
		// returns.
		activity.findViewById(R.id.gameButton).performClick();
		Dialog levels = dialog();
		levels.getWindow().getDecorView().findViewWithTag(String.valueOf(level)).performClick();
		idle(0);
		return levels;
	}

	/**
	 * A linear search by the int[] {x, y} tag, where a missing cell fails the test.
	 */
	Fruit fruit(int x, int y) {
		ViewGroup board = activity.findViewById(R.id.gameBoard);
		for (int i = 0; i < board.getChildCount(); i++) {
			int[] at = (int[]) board.getChildAt(i).getTag();
			if (at[0] == x && at[1] == y) {
				return (Fruit) board.getChildAt(i);
			}
		}
		throw new AssertionError("no fruit at " + x + "," + y);
	}

	/** Lays a board that one tap on the top left fruit solves, and taps it. */
	void solve(int columns, int rows, int sides) {
		for (int x = 0; x < columns; x++) {
			for (int y = 0; y < rows; y++) {
				// (0,0), (1,0) and (0,1) get sides - 1 and wrap to 0 on the tap, so every fruit
				// ends at 0.
				fruit(x, y).state = (x + y <= 1) ? sides - 1 : 0;
			}
		}
		fruit(0, 0).performClick();
	}

	String text(Dialog d, int id) {
		return ((TextView) d.findViewById(id)).getText().toString();
	}

	String score() {
		return ((TextView) activity.findViewById(R.id.valueScore)).getText().toString();
	}

	@Test
	public void choosingALevelBuildsAnUnsolvedBoardAndStartsTheCountdown() {
		choose(4); // Maniac: 3 sides, 3 x 3, from 1000
		ViewGroup board = activity.findViewById(R.id.gameBoard);
		assertEquals(9, board.getChildCount());
		boolean solved = true;
		for (int i = 0; i < 9; i++) {
			// This fails only if all nine share the top left state, that is, if the level came up
			// already solved.
			solved &= ((Fruit) board.getChildAt(i)).state == fruit(0, 0).state;
		}
		assertFalse(solved);
		assertEquals(View.VISIBLE, activity.findViewById(R.id.infoLayout).getVisibility());
		assertEquals("Maniac", ((TextView) activity.findViewById(R.id.valueLevel)).getText().toString());
		// The score reads 999 as soon as the board is up, then drops one point a second, to 996
		// three seconds on.
		assertEquals("999", score());
		idle(3000);
		assertEquals("996", score());
	}

	@Test
	public void cancellingTheLevelDialogShowsTheInitPictureAgain() {
		activity.findViewById(R.id.gameButton).performClick();
		dialog().cancel();
		ViewGroup board = activity.findViewById(R.id.gameBoard);
		assertEquals(R.drawable.init_screen, resId(((ImageView) board.getChildAt(0)).getDrawable()));
	}

	@Test
	public void aTapTurnsTheFruitAndItsNeighboursWrappingAfterTheLastSide() {
		choose(4);
		for (int x = 0; x < 3; x++) {
			for (int y = 0; y < 3; y++) {
				fruit(x, y).state = 2;
			}
		}
		fruit(0, 0).performClick(); // a corner: itself and two neighbours
		// states reads index x * 3 + y, so the corner tap turned indexes 0, 1 and 3 from 2 to 0.
		assertEquals("[0, 0, 2, 0, 2, 2, 2, 2, 2]", states());
		fruit(1, 1).performClick(); // the middle: itself and four neighbours
		// Index 4 wraps to 0 along with 5 and 7, while indexes 1 and 3 go from 0 to 1.
		assertEquals("[0, 1, 2, 1, 0, 0, 2, 0, 2]", states());
		fruit(2, 1).performClick(); // an edge: itself and three neighbours
		assertEquals("[0, 1, 2, 1, 1, 0, 0, 1, 0]", states());
	}

	String states() {
		int[] s = new int[9];
		for (int i = 0; i < 9; i++) {
			s[i] = fruit(i / 3, i % 3).state;
		}
		return java.util.Arrays.toString(s);
	}

	@Test
	public void solvingTheBoardCountsTheWinAndAddsTheScore() {
		prefs().edit().putInt("score", 100).commit();
		activity = launch();
		choose(1); // Easy: 2 sides, 2 x 3, from 50
		solve(2, 3, 2);

		Dialog congrats = dialog();
		// 49 points are won, 100 + 49 = 149, and this is one Easy win of the five that lead to the
		// first medal.
		assertEquals("+49 points", text(congrats, R.id.scoreValue));
		assertEquals("Easy", text(congrats, R.id.valueLevel));
		assertEquals("(1/5)", text(congrats, R.id.valueRankNum));
		assertEquals("149", text(congrats, R.id.valueTotal));
		assertEquals(1, prefs().getInt("level_1", 0));
		assertEquals(149, prefs().getInt("score", 0));

		congrats.findViewById(R.id.newGameButt).performClick();
		assertNotSame(congrats, dialog());
		assertTrue(dialog().findViewById(R.id.buttonLevel_6) != null);
	}

	@Test
	public void medalsAndProgressFollowTheWins() {
		// Levels 1 to 3 sit one win short of 5, 15 and 30, where levels 4 to 6 already are: 4
		// shows plain, 14 and 5 bronze, 29 and 15 silver, and 30 gold.
		prefs().edit().putInt("level_1", 4).putInt("level_2", 14).putInt("level_3", 29).putInt("level_4", 5).putInt("level_5", 15).putInt("level_6", 30).commit();
		activity.findViewById(R.id.gameButton).performClick();
		int[] expected = { R.drawable.button_levels_1, R.drawable.button_levels_2bronze, R.drawable.button_levels_3silver,
				R.drawable.button_levels_4bronze, R.drawable.button_levels_5silver, R.drawable.button_levels_6gold };
		int[] buttons = { R.id.buttonLevel_1, R.id.buttonLevel_2, R.id.buttonLevel_3, R.id.buttonLevel_4, R.id.buttonLevel_5, R.id.buttonLevel_6 };
		for (int i = 0; i < 6; i++) {
			assertEquals(expected[i], resId(((ImageView) dialog().findViewById(buttons[i])).getDrawable()));
		}
		dialog().dismiss();

		// One win each takes levels 1 to 3 to 5, 15 and 30, and at gold the rank shows the count
		// alone.
		String[][] progress = { { "(5/15)", "Bronze grocer" }, { "(15/30)", "Silver grocer" }, { "(30)", "Gold grocer" } };
		for (int level = 1; level <= 3; level++) {
			choose(level);
			solve(levelColumns[level], levelRows[level], 2);
			assertEquals(progress[level - 1][0], text(dialog(), R.id.valueRankNum));
			assertEquals(progress[level - 1][1], text(dialog(), R.id.valueRank));
			dialog().dismiss();
		}
	}

	@Test
	public void theCountdownReachingZeroOpensTheFailDialog() {
		Dialog levels = choose(1);
		// Easy starts from 50, so at 30 seconds the level dialog is still the newest dialog.
		idle(30000);
		assertEquals(levels, dialog());
		// At 60 seconds the score is 0 and the fail dialog has opened.
		idle(30000);
		assertEquals("0", score());
		Dialog fail = dialog();
		assertTrue(fail.isShowing() && fail != levels);
		fail.findViewById(R.id.newGameButt).performClick();
		assertTrue(dialog().findViewById(R.id.buttonLevel_1) != null);
		idle(5000);
		assertEquals("0", score());
	}

	@Test
	public void pausingKeepsTheScoreAndResumingGoesOnFromIt() {
		choose(2);
		idle(2000);
		assertEquals("197", score());
		// Pausing the activity stops the countdown.
		controller.pause();
		assertEquals(activity.getString(R.string.game_paused), ShadowToast.getTextOfLatestToast());
		idle(5000);
		assertEquals("197", score());
		controller.resume();
		assertEquals(activity.getString(R.string.game_resumed), ShadowToast.getTextOfLatestToast());
		// Resuming takes one point at once, as a level's start does: 197 to 196.
		idle(0);
		assertEquals("196", score());

		activity.findViewById(R.id.gameButton).performClick(); // New game during a game pauses too
		idle(5000);
		assertEquals("196", score());
		// Cancelling the dialog resumes the same game, again taking one point at once: 196 to 195.
		dialog().cancel();
		idle(0);
		assertEquals("195", score());
	}
}
