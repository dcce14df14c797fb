/*
 * Runs a grid puzzle game as one Android activity: a click on a cell flips that cell and its up,
 * down, left and right neighbours, and a level is won when all cells show the same state. A level
 * picked in the newGame dialog drives setTable, which builds the grid from levelFormat, scrambles
 * it with shuffleTable and starts a once-per-second countdown on the shared handler. The countdown
 * reaching zero calls failGame, and a solved board calls congratulationsGame. The flags nowPlaying
 * and nowPaused are kept consistent by startScore, stopScore, pauseScore and resumeScore, and the
 * cancel path of each custom Dialog reads them to either restore the start screen or resume the
 * clock. Settings, win counts per level, the running total and the player name persist in one
 * SharedPreferences file, and the high score dialog posts the total to a server on a background
 * thread and lists the reply.
 */
package com.galtelin.android.gm;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.DialogInterface.OnCancelListener;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Typeface;
import android.media.AudioManager;
import android.media.SoundPool;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Vibrator;
import android.telephony.TelephonyManager;
import android.text.Html;
import android.text.InputFilter;
import android.text.InputType;
import android.text.LoginFilter;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnTouchListener;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.AdapterView.OnItemSelectedListener;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.Gallery;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.google.ads.AdRequest;
import com.google.ads.AdSize;
import com.google.ads.AdView;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import org.apache.http.HttpResponse;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.util.EntityUtils;

/**
 * Keeps game, timer and UI state in instance fields, so every method here runs on the UI thread
 * except the network call started from showHighScore.
 */
public class gm extends Activity {
	/**
	 * Endpoint that publishResults posts the player's name, total score, check code and device id
	 * to.
	 */
	private static final String SERVER = "http://www.scores.example/gm/highscore/storescore.php";

	// data constants
	private static final String PREFERENCES_APP = "grocery_madness";
	/**
	 * Keys in the preferences file. When they are absent, sound and vibration default to true, and
	 * theme, score and welcome count default to 0, as read in readPreferences.
	 */
	private static final String PREFERENCE_SOUND = "sound";
	private static final String PREFERENCE_VIBRATION = "vibrate";
	private static final String PREFERENCE_THEME = "theme";
	private static final String PREFERENCE_SCORE = "score";
	private static final String PREFERENCE_PLAYER = "player";
	private static final String PREFERENCE_WELCOME = "welcome";
	/**
	 * Number of launches on which the welcome overlay appears; showWelcomeScreen increments and
	 * saves the count each time it is shown.
	 */
	private static final int WELCOME_LIMIT = 3;
	/**
	 * Points taken off Score by each one-second tick of the countdown runnable.
	 */
	private static final int SCORE_PENALTY_SEC = 1;
	/**
	 * Column indexes into a levelFormat row; column 3, the starting score, is read by a literal
	 * index in startScore.
	 */
	private static final int ITEM_STATES = 0;
	private static final int ITEMS_X = 1;
	private static final int ITEMS_Y = 2;
	/**
	 * Lengths in milliseconds passed to Vibrator.vibrate; the long one marks a solved level.
	 */
	private static final int VIBRATION_SHORT = 33;
	private static final int VIBRATION_LONG = 66;

	// level rank
	private static final String PLAYED_LEVEL_1 = "level_1";
	/**
	 * Preference keys, one per selectable level 1 to 6, holding how many times that level was
	 * solved; saveLevel increments them, and getRank and getRankProgress read them.
	 */
	private static final String PLAYED_LEVEL_2 = "level_2";
	private static final String PLAYED_LEVEL_3 = "level_3";
	private static final String PLAYED_LEVEL_4 = "level_4";
	private static final String PLAYED_LEVEL_5 = "level_5";
	private static final String PLAYED_LEVEL_6 = "level_6";

	// ranks
	private static final int RANK_RANGE_BRONZE = 5;
	/**
	 * Win counts that earn each medal: 0 to 4 wins give none, 5 to 14 bronze, 15 to 29 silver and
	 * 30 or more gold, as getRank tests them in rising order.
	 */
	private static final int RANK_RANGE_SILVER = 15;
	private static final int RANK_RANGE_GOLD = 30;

	// level ranks
	private static final int LEVEL_DEFAULT = 0;
	/**
	 * Values returned by getRank; they index iconsRanks and titlesRanks directly, and the rows of
	 * buttsLevels when one is added.
	 */
	private static final int LEVEL_BRONZE = 1;
	private static final int LEVEL_SILVER = 2;
	private static final int LEVEL_GOLD = 3;

	// data variables
	/**
	 * Format: { number of states, items on x axis, items on y axis, starting
	 * time score }, one row per level from Intro to Genius.
	 */
	private static final int[][] levelFormat = { { 2, 2, 2, 20 }, { 2, 2, 3, 50 }, { 2, 3, 3, 200 }, { 2, 4, 4, 500 }, { 3, 3, 3, 1000 }, { 3, 4, 4, 2000 }, { 4, 4, 4, 5000 } };

	// volumes sounds
	public static final int SOUND_TURN = 1;
	/**
	 * Keys of soundPoolMap; playThis looks up the SoundPool id loaded for each key in initSounds.
	 */
	public static final int SOUND_FAIL = 2;
	public static final int SOUND_WIN = 3;
	public static final int SOUND_START = 4;
	public static final int SOUND_CHIRP = 5;

	// visuals formats
	private static final int[][] stateThemes = {
	// DEFAULT
	{ R.drawable.fruit_a_default, R.drawable.fruit_b_default, R.drawable.fruit_c_default, R.drawable.fruit_d_default },
	// BERRIES
	{ R.drawable.fruit_a_berries, R.drawable.fruit_b_berries, R.drawable.fruit_c_berries, R.drawable.fruit_d_berries },
	// ROTSNRATS
	{ R.drawable.fruit_a_rotsnrats, R.drawable.fruit_b_rotsnrats, R.drawable.fruit_c_rotsnrats, R.drawable.fruit_d_rotsnrats } };

	// theme icons
	private static final int[][] iconsThemes = {
			// THEMES PREVIEW!
			{ R.drawable.themes_0, R.drawable.themes_1, R.drawable.themes_2 },
			// THEMES NAMES
			{ R.string.themes_0, R.string.themes_1, R.string.themes_2 },
			// THEMES TIPS
			{ R.string.themes_0hint, R.string.themes_1hint, R.string.themes_2hint } };

	// leveling drawables
	private static final int[][] buttsLevels = {
	// LOCKED
	{ R.drawable.button_levels_0, R.drawable.button_levels_1, R.drawable.button_levels_2, R.drawable.button_levels_3, R.drawable.button_levels_4locked, R.drawable.button_levels_5locked, R.drawable.button_levels_6locked },
	// DEFAULT
			{ R.drawable.button_levels_0, R.drawable.button_levels_1, R.drawable.button_levels_2, R.drawable.button_levels_3, R.drawable.button_levels_4, R.drawable.button_levels_5, R.drawable.button_levels_6, },
			// BRONZE
			{ R.drawable.button_levels_0, R.drawable.button_levels_1bronze, R.drawable.button_levels_2bronze, R.drawable.button_levels_3bronze, R.drawable.button_levels_4bronze, R.drawable.button_levels_5bronze,
					R.drawable.button_levels_6bronze },
			// SILVER
			{ R.drawable.button_levels_0, R.drawable.button_levels_1silver, R.drawable.button_levels_2silver, R.drawable.button_levels_3silver, R.drawable.button_levels_4silver, R.drawable.button_levels_5silver,
					R.drawable.button_levels_6silver },
			// GOLD
			{ R.drawable.button_levels_0, R.drawable.button_levels_1gold, R.drawable.button_levels_2gold, R.drawable.button_levels_3gold, R.drawable.button_levels_4gold, R.drawable.button_levels_5gold, R.drawable.button_levels_6gold } };
	/**
	 * Medal icon per rank 0 to 3, so an unranked level shows the empty image.
	 */
	private static final int[] iconsRanks = { R.drawable.empty_32x32, R.drawable.medals_bronze, R.drawable.medals_silver, R.drawable.medals_gold };
	/**
	 * Rank title string per rank, indexed the same way as iconsRanks.
	 */
	private static final int[] titlesRanks = { R.string.solved_unexp, R.string.solved_bronze, R.string.solved_silver, R.string.solved_gold };

	// technical variables
	private boolean soundState;
	private boolean vibrationState;
	/**
	 * True while a level's countdown exists, whether it is running or paused; shuffleTable clears
	 * it so its scrambling clicks play no sound and skip the win check.
	 */
	private boolean nowPlaying;
	/**
	 * Set by pauseScore and cleared by resumeScore or stopScore; it only matters while nowPlaying
	 * is true.
	 */
	private boolean nowPaused;
	/**
	 * Row of levelFormat for the current or last level, set from the tag of the tapped level
	 * button.
	 */
	private int Level;
	/**
	 * Score held across a pause; resumeScore copies it back and sets this field to zero.
	 */
	private int savedScore;
	/**
	 * Remaining time score of the running level; it counts down and is added to totalScore on a
	 * win.
	 */
	private int Score;
	/**
	 * Sum of the scores left on all solved levels, persisted under PREFERENCE_SCORE and sent by
	 * publishResults.
	 */
	private int totalScore;
	/**
	 * Index into stateThemes and into the theme switches, from 0 to 2.
	 */
	private int Theme;
	/**
	 * Drawable ids of the states used by the current board, taken from getVisuals.
	 */
	private int[] veggies;
	/**
	 * Rank per level index 0 to 6, filled by loadRanks; index 0 stays 0.
	 */
	private int[] Ranks = new int[7];
	/**
	 * Theme picked in the settings gallery; it is copied into Theme only when Save is tapped.
	 */
	private int tempTheme;
	/**
	 * Board cells indexed [x][y]; each cell's tag holds the same {x, y} pair, so the click handler
	 * can find the cell's neighbours.
	 */
	private Fruit groceryTable[][];
	private LinearLayout infoLayout;
	private ImageView initScreen;
	private RelativeLayout gameBoard;
	private RelativeLayout mainLayout;
	/**
	 * Layout params for each cell, indexed the same way as groceryTable.
	 */
	private RelativeLayout.LayoutParams tableManners[][];
	/**
	 * Latest countdown task; it is replaced on each start or resume, so removeCallbacks targets
	 * the one that was posted last.
	 */
	private Runnable runnable = null;
	/**
	 * Created on the UI thread, so the countdown ticks run there and may update views.
	 */
	private Handler handler = new Handler();
	private TextView titleScore, valueScore, titleLevel, valueLevel;
	private String UserName;

	// visual variables
	private Animation fastPulse, newgamePulse, marketPulse, pulse, reversePulse, turn, rotPulse, simpleRotate;
	private Context ctx;
	private DisplayMetrics metrics;
	private ImageView gameButton, marketButton, settingsButton, welcomeScreen;
	private ThemesAdapter themesAdapter;
	/**
	 * Font loaded from assets in initUI and applied to the score panel and dialog text.
	 */
	private static Typeface babycakeFont;

	// sound variables
	private HashMap<Integer, Integer> soundPoolMap;
	private SoundPool soundPool;
	/**
	 * One reused toast, so a new message replaces the text of the shown one instead of queuing
	 * another.
	 */
	private Toast t = null;
	private Vibrator vibrator;

	// input variables
	private InputMethodManager inputManager;

	// preferences
	private int welcomeCount;
	/**
	 * Handle to the preferences file; readPreferences must set it before any other method reads or
	 * writes settings.
	 */
	private SharedPreferences Preferences;

	/**
	 * Order matters here: preferences are read first because drawTheme in initUI reads Theme, and
	 * the welcome overlay needs mainLayout, which initUI looks up.
	 */
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// save context
		ctx = gm.this;

		// read preferences
		readPreferences();

		setContentView(R.layout.main);

		initScreen();

		initSounds();

		initUI();

		showWelcomeScreen(false);

		// Create the adView
		AdView adView = new AdView(this, AdSize.BANNER, "YOUR_ADMOB_PUBLISHER_ID");

		// Lookup your LinearLayout or other Container that will hold the ad
		LinearLayout layout = (LinearLayout) findViewById(R.id.adLayout);
		// Initiate a generic request to load it with an ad
		AdRequest request = new AdRequest();

		// Add the adView to it
		layout.addView(adView);
		adView.loadAd(request);

	}

	@Override
	public void onResume() {
		super.onResume();
		// Restarts the countdown only if it was paused while a level is still running; otherwise
		// nothing happens.
		resumeScore();
	}

	@Override
	public void onPause() {
		super.onPause();
		// Stops the ticks and keeps Score while the activity is not in front; nothing happens when
		// no level runs.
		pauseScore();
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		// Removes any pending countdown tick before the SoundPool is released.
		stopScore();
		soundPool.release();
	}

	private void initScreen() {
		metrics = new DisplayMetrics();
		// The metrics are read once; ThemesAdapter scales its gallery tiles by metrics.density.
		getWindowManager().getDefaultDisplay().getMetrics(metrics);

	}

	private void readPreferences() {
		Preferences = getSharedPreferences(PREFERENCES_APP, MODE_PRIVATE);
		if (Preferences.getBoolean(PREFERENCE_SOUND, true)) {
			soundState = true;
		} else {
			soundState = false;
		}

		if (Preferences.getBoolean(PREFERENCE_VIBRATION, true)) {
			vibrationState = true;
		} else {
			vibrationState = false;
		}

		// Counts how many times the welcome overlay has appeared, across launches.
		welcomeCount = Preferences.getInt(PREFERENCE_WELCOME, 0);
		Theme = Preferences.getInt(PREFERENCE_THEME, 0);
		totalScore = Preferences.getInt(PREFERENCE_SCORE, 0);
	}

	private void initUI() {
		UserName = getResources().getString(R.string.default_username);
		babycakeFont = Typeface.createFromAsset(getAssets(), "fonts/babycake.ttf");
		vibrator = (Vibrator) getSystemService(VIBRATOR_SERVICE);
		inputManager = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);

		themesAdapter = new ThemesAdapter(this);

		// animate
		pulse = AnimationUtils.loadAnimation(getApplicationContext(), R.anim.pulse);
		reversePulse = AnimationUtils.loadAnimation(getApplicationContext(), R.anim.reverse_pulse);
		fastPulse = AnimationUtils.loadAnimation(getApplicationContext(), R.anim.fast_pulse);
		rotPulse = AnimationUtils.loadAnimation(getApplicationContext(), R.anim.rot_pulse);
		turn = AnimationUtils.loadAnimation(getApplicationContext(), R.anim.turn);
		simpleRotate = AnimationUtils.loadAnimation(getApplicationContext(), R.anim.simple_rotate);

		marketPulse = AnimationUtils.loadAnimation(getApplicationContext(), R.anim.market_pulse);
		newgamePulse = AnimationUtils.loadAnimation(getApplicationContext(), R.anim.newgame_pulse);

		// init
		initScreen = new ImageView(this);

		gameButton = (ImageView) findViewById(R.id.gameButton);
		marketButton = (ImageView) findViewById(R.id.marketButton);
		settingsButton = (ImageView) findViewById(R.id.settingsButton);

		titleScore = (TextView) findViewById(R.id.titleScore);
		valueScore = (TextView) findViewById(R.id.valueScore);
		titleLevel = (TextView) findViewById(R.id.titleLevel);
		valueLevel = (TextView) findViewById(R.id.valueLevel);

		titleScore.setTypeface(babycakeFont);
		valueScore.setTypeface(babycakeFont);
		titleLevel.setTypeface(babycakeFont);
		valueLevel.setTypeface(babycakeFont);

		initScreen.setImageDrawable(getResources().getDrawable(R.drawable.init_screen));

		// listeners
		OnTouchListener touchListener = new OnTouchListener() {
			public boolean onTouch(View v, MotionEvent event) {
				// Any touch on a main button first removes the welcome overlay if it is showing.
				showWelcomeScreen(true);
				switch (event.getAction()) {
				case MotionEvent.ACTION_DOWN: {
					v.startAnimation(fastPulse);
					break;
				}
				case MotionEvent.ACTION_UP: {
					v.clearAnimation();
					break;
				}

				}
				return false; // not consumed, so the click listener still fires
			}
		};

		OnClickListener gameListener = new OnClickListener() {
			public void onClick(View v) {
				playThis(SOUND_CHIRP);
				vibrateThis(VIBRATION_SHORT);
				// Pauses a running level so the clock stops while the level picker is open;
				// cancelling the picker resumes it.
				pauseScore();
				v.clearAnimation();
				newGame();
			}
		};

		OnClickListener marketListener = new OnClickListener() {
			public void onClick(View v) {
				playThis(SOUND_CHIRP);
				vibrateThis(VIBRATION_SHORT);
				v.clearAnimation();
				openMarket();
				gameButton.clearAnimation();
			}
		};

		OnClickListener settingsListener = new OnClickListener() {
			public void onClick(View v) {
				playThis(SOUND_CHIRP);
				vibrateThis(VIBRATION_SHORT);
				pauseScore();
				marketButton.clearAnimation();
				gameButton.clearAnimation();
				showSettings();
			}
		};

		gameButton.setOnClickListener(gameListener);
		marketButton.setOnClickListener(marketListener);
		settingsButton.setOnClickListener(settingsListener);

		gameButton.setOnTouchListener(touchListener);
		marketButton.setOnTouchListener(touchListener);
		settingsButton.setOnTouchListener(touchListener);

		// init layouts
		mainLayout = (RelativeLayout) findViewById(R.id.mainLayout);
		gameBoard = (RelativeLayout) findViewById(R.id.gameBoard);
		infoLayout = (LinearLayout) findViewById(R.id.infoLayout);

		// Applies the saved theme without redrawing cells, since no board exists yet, then shows
		// the start image.
		drawTheme(Theme, false);
		manageInitView(true);
	}

	private void initSounds() {
		// Up to four sounds can overlap on the music stream.
		soundPool = new SoundPool(4, AudioManager.STREAM_MUSIC, 100);
		soundPoolMap = new HashMap<Integer, Integer>();
		// The id returned by each load is stored under its SOUND_ constant for playThis.
		soundPoolMap.put(SOUND_TURN, soundPool.load(this, R.raw.turn, 1));
		soundPoolMap.put(SOUND_FAIL, soundPool.load(this, R.raw.fail, 1));
		soundPoolMap.put(SOUND_WIN, soundPool.load(this, R.raw.win, 1));
		soundPoolMap.put(SOUND_START, soundPool.load(this, R.raw.start, 1));
		soundPoolMap.put(SOUND_CHIRP, soundPool.load(this, R.raw.chirp, 1));
	}

	/**
	 * With show true, clears the board for the start image, pulses the new-game and market buttons
	 * and hides the score panel; with false, it undoes each of these.
	 */
	private void manageInitView(boolean show) {
		RelativeLayout.LayoutParams rules = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
		rules.addRule(RelativeLayout.CENTER_IN_PARENT);
		if (show) {
			gameBoard.removeAllViews();
			gameBoard.addView(initScreen, rules);
			gameButton.startAnimation(newgamePulse);
			marketButton.startAnimation(marketPulse);
			infoLayout.setVisibility(View.INVISIBLE);
		} else {
			gameBoard.removeView(initScreen);
			gameButton.clearAnimation();
			marketButton.clearAnimation();
			infoLayout.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * True shows the market button with the current theme's image and pulse; false shows a
	 * rotating loading image. A Theme outside 0 to 2 keeps the old image.
	 */
	private void manageMarketButton(boolean state) {
		if (marketButton != null) {
			marketButton.setVisibility(View.VISIBLE);
			if (state) {
				marketButton.clearAnimation();
				switch (Theme) {
				case 0:
					marketButton.setImageDrawable(getResources().getDrawable(R.drawable.button_market_default));
					break;
				case 1:
					marketButton.setImageDrawable(getResources().getDrawable(R.drawable.button_market_berries));
					break;
				case 2:
					marketButton.setImageDrawable(getResources().getDrawable(R.drawable.button_market_rotsnrats));
					break;
				}
				marketButton.startAnimation(marketPulse);
			} else {
				marketButton.setImageDrawable(getResources().getDrawable(R.drawable.market_loading));
				marketButton.startAnimation(simpleRotate);
			}
		}
	}

	/**
	 * With force true, removes the overlay if it is present. Otherwise it adds the overlay only
	 * while welcomeCount is below WELCOME_LIMIT, so with a limit of 3 it appears on the first
	 * three launches.
	 */
	private void showWelcomeScreen(boolean force) {
		if (force) {
			if (welcomeScreen != null) {
				mainLayout.removeView(welcomeScreen);
				welcomeScreen = null;
			}
		} else {
			if (welcomeCount < WELCOME_LIMIT) {
				welcomeScreen = new ImageView(this);
				welcomeScreen.setImageDrawable(getResources().getDrawable(R.drawable.welcome));
				welcomeScreen.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
				RelativeLayout.LayoutParams rules = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
				rules.addRule(RelativeLayout.CENTER_IN_PARENT);
				mainLayout.addView(welcomeScreen, rules);
				OnClickListener clickListener = new OnClickListener() {
					public void onClick(View v) {
						playThis(SOUND_CHIRP);
						vibrateThis(VIBRATION_SHORT);
						// Clearing the field lets a later forced call skip the removal.
						mainLayout.removeView(v);
						welcomeScreen = null;
					}
				};
				welcomeScreen.setOnClickListener(clickListener);

				welcomeCount++;
				// The count is saved at once, so it survives even if the app closes while the
				// overlay is showing.
				Preferences.edit().putInt(PREFERENCE_WELCOME, welcomeCount).commit();
			}
		}
	}

	/**
	 * Recolours the screen for theme 0, 1 or 2. With changeTheme true it also re-skins every cell
	 * of groceryTable using the current Level, so it should only be true while a board built for
	 * that Level exists.
	 */
	private void drawTheme(int theme, boolean changeTheme) {
		switch (theme) {
		case 0:
			mainLayout.setBackgroundDrawable(getResources().getDrawable(R.drawable.background_default));
			valueScore.setTextColor(getResources().getColor(R.color.text_lite_default));
			valueLevel.setTextColor(getResources().getColor(R.color.text_lite_default));
			titleScore.setTextColor(getResources().getColor(R.color.text_dark_default));
			titleLevel.setTextColor(getResources().getColor(R.color.text_dark_default));
			gameButton.setImageDrawable(getResources().getDrawable(R.drawable.button_newgame_default));
			settingsButton.setImageDrawable(getResources().getDrawable(R.drawable.button_settings_default));
			break;
		case 1:
			mainLayout.setBackgroundDrawable(getResources().getDrawable(R.drawable.background_berries));
			valueScore.setTextColor(getResources().getColor(R.color.text_lite_berries));
			valueLevel.setTextColor(getResources().getColor(R.color.text_lite_berries));
			titleScore.setTextColor(getResources().getColor(R.color.text_dark_berries));
			titleLevel.setTextColor(getResources().getColor(R.color.text_dark_berries));
			gameButton.setImageDrawable(getResources().getDrawable(R.drawable.button_newgame_berries));
			settingsButton.setImageDrawable(getResources().getDrawable(R.drawable.button_settings_berries));
			break;
		case 2:
			mainLayout.setBackgroundDrawable(getResources().getDrawable(R.drawable.background_rotsnrats));
			valueScore.setTextColor(getResources().getColor(R.color.text_lite_rotsnrats));
			valueLevel.setTextColor(getResources().getColor(R.color.text_lite_rotsnrats));
			titleScore.setTextColor(getResources().getColor(R.color.text_dark_rotsnrats));
			titleLevel.setTextColor(getResources().getColor(R.color.text_dark_rotsnrats));
			gameButton.setImageDrawable(getResources().getDrawable(R.drawable.button_newgame_rotsnrats));
			settingsButton.setImageDrawable(getResources().getDrawable(R.drawable.button_settings_rotsnrats));
			break;
		}
		manageMarketButton(true);
		if (changeTheme) {
			int states = levelFormat[Level][ITEM_STATES];
			int itemsX = levelFormat[Level][ITEMS_X];
			int itemsY = levelFormat[Level][ITEMS_Y];
			veggies = new int[states];
			veggies = getVisuals(Level, Theme);

			for (int dX = 0; dX < itemsX; dX++) {
				for (int dY = 0; dY < itemsY; dY++) {
					groceryTable[dX][dY].setSides(veggies);
				}
			}
		}
	}

	/**
	 * Shows the level picker, whose buttons carry tags naming the levelFormat row to play; each
	 * button's image reflects that level's medal.
	 */
	private void newGame() {
		final Dialog dialog = new Dialog(this);
		dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		dialog.show();
		dialog.setContentView(R.layout.game);

		dialog.getWindow().setLayout(WindowManager.LayoutParams.FILL_PARENT, WindowManager.LayoutParams.WRAP_CONTENT);

		OnCancelListener cancelListener = new OnCancelListener() {
			public void onCancel(DialogInterface dialog) {
				// Cancelling with no level running returns to the start screen; cancelling over a
				// paused level resumes its clock.
				if (!nowPlaying) {
					manageInitView(true);
				} else if (nowPaused) {
					resumeScore();
				}
			}
		};

		dialog.setOnCancelListener(cancelListener);

		OnClickListener gameLevelListener = new OnClickListener() {
			public void onClick(View v) {
				playThis(SOUND_CHIRP);
				vibrateThis(VIBRATION_SHORT);
				// The tag names the level row, so the tags must stay within levelFormat's 0 to 6
				// range.
				Level = Integer.valueOf(v.getTag().toString());
				dialog.dismiss();
				setTable(Level);
				// setTable's removeAllViews has already dropped the start image, so this call
				// mainly stops the pulses and shows the score panel.
				manageInitView(false);
			}
		};

		OnTouchListener touchLevelListener = new OnTouchListener() {
			public boolean onTouch(View v, MotionEvent event) {
				switch (event.getAction()) {
				case MotionEvent.ACTION_DOWN: {
					v.startAnimation(fastPulse);
					break;
				}
				case MotionEvent.ACTION_UP: {
					v.clearAnimation();
					break;
				}
				}
				return false; // not consumed, so the click listener still fires
			}
		};

		TextView gamePrompt = (TextView) dialog.findViewById(R.id.titleLevel);
		gamePrompt.setTypeface(babycakeFont);

		ImageView gameLevel_1 = (ImageView) dialog.findViewById(R.id.buttonLevel_1);
		ImageView gameLevel_2 = (ImageView) dialog.findViewById(R.id.buttonLevel_2);
		ImageView gameLevel_3 = (ImageView) dialog.findViewById(R.id.buttonLevel_3);
		ImageView gameLevel_4 = (ImageView) dialog.findViewById(R.id.buttonLevel_4);
		ImageView gameLevel_5 = (ImageView) dialog.findViewById(R.id.buttonLevel_5);
		ImageView gameLevel_6 = (ImageView) dialog.findViewById(R.id.buttonLevel_6);

		// Ranks must be fresh before the buttons are drawn. Row Ranks[i] + 1 of buttsLevels gives
		// DEFAULT for rank 0 and GOLD for rank 3; for example, a level with 16 wins has rank 2 and
		// uses the SILVER row.
		loadRanks();

		gameLevel_1.setImageDrawable(getResources().getDrawable(buttsLevels[Ranks[1] + 1][1]));
		gameLevel_2.setImageDrawable(getResources().getDrawable(buttsLevels[Ranks[2] + 1][2]));
		gameLevel_3.setImageDrawable(getResources().getDrawable(buttsLevels[Ranks[3] + 1][3]));
		gameLevel_4.setImageDrawable(getResources().getDrawable(buttsLevels[Ranks[4] + 1][4]));
		gameLevel_5.setImageDrawable(getResources().getDrawable(buttsLevels[Ranks[5] + 1][5]));
		gameLevel_6.setImageDrawable(getResources().getDrawable(buttsLevels[Ranks[6] + 1][6]));

		gameLevel_1.setOnClickListener(gameLevelListener);
		gameLevel_2.setOnClickListener(gameLevelListener);
		gameLevel_3.setOnClickListener(gameLevelListener);
		gameLevel_4.setOnClickListener(gameLevelListener);
		gameLevel_5.setOnClickListener(gameLevelListener);
		gameLevel_6.setOnClickListener(gameLevelListener);

		gameLevel_1.setOnTouchListener(touchLevelListener);
		gameLevel_2.setOnTouchListener(touchLevelListener);
		gameLevel_3.setOnTouchListener(touchLevelListener);
		gameLevel_4.setOnTouchListener(touchLevelListener);
		gameLevel_5.setOnTouchListener(touchLevelListener);
		gameLevel_6.setOnTouchListener(touchLevelListener);

	}

	/**
	 * Intro has no win counter, so its rank is fixed at 0.
	 */
	private void loadRanks() {
		Ranks[0] = 0; // Intro
		Ranks[1] = getRank(1);
		Ranks[2] = getRank(2);
		Ranks[3] = getRank(3);
		Ranks[4] = getRank(4);
		Ranks[5] = getRank(5);
		Ranks[6] = getRank(6);
	}

	/**
	 * Reads the win count for levels 1 to 6 (any other level counts 0) and tests the thresholds
	 * from low to high, so the highest one reached is returned. For example, 16 wins passes bronze
	 * and silver but not gold, giving LEVEL_SILVER.
	 */
	private int getRank(int level) {
		int playedGames = 0;
		int result = LEVEL_DEFAULT;
		switch (level) {
		case 1:
			playedGames = Preferences.getInt(gm.PLAYED_LEVEL_1, 0);
			break;
		case 2:
			playedGames = Preferences.getInt(gm.PLAYED_LEVEL_2, 0);
			break;
		case 3:
			playedGames = Preferences.getInt(gm.PLAYED_LEVEL_3, 0);
			break;
		case 4:
			playedGames = Preferences.getInt(gm.PLAYED_LEVEL_4, 0);
			break;
		case 5:
			playedGames = Preferences.getInt(gm.PLAYED_LEVEL_5, 0);
			break;
		case 6:
			playedGames = Preferences.getInt(gm.PLAYED_LEVEL_6, 0);
			break;
		}
		if (playedGames >= RANK_RANGE_BRONZE)
			result = LEVEL_BRONZE;
		if (playedGames >= RANK_RANGE_SILVER)
			result = LEVEL_SILVER;
		if (playedGames >= RANK_RANGE_GOLD)
			result = LEVEL_GOLD;
		return result;
	}

	/**
	 * Formats wins against the next threshold: 3 wins give (3/5), 7 give (7/15), 20 give (20/30),
	 * and 30 or more give just the count, such as (30).
	 */
	private String getRankProgress(int level) {
		String result = "";
		int played = 0;
		switch (level) {
		case 1:
			played = Preferences.getInt(gm.PLAYED_LEVEL_1, 0);
			break;
		case 2:
			played = Preferences.getInt(gm.PLAYED_LEVEL_2, 0);
			break;
		case 3:
			played = Preferences.getInt(gm.PLAYED_LEVEL_3, 0);
			break;
		case 4:
			played = Preferences.getInt(gm.PLAYED_LEVEL_4, 0);
			break;
		case 5:
			played = Preferences.getInt(gm.PLAYED_LEVEL_5, 0);
			break;
		case 6:
			played = Preferences.getInt(gm.PLAYED_LEVEL_6, 0);
			break;
		}

		result = result + "(" + String.valueOf(played);
		if (played < RANK_RANGE_BRONZE) {
			result = result + "/" + String.valueOf(RANK_RANGE_BRONZE) + ")";
		} else {
			if (played < RANK_RANGE_SILVER) {
				result = result + "/" + String.valueOf(RANK_RANGE_SILVER) + ")";
			} else {
				if (played < RANK_RANGE_GOLD) {
					result = result + "/" + String.valueOf(RANK_RANGE_GOLD) + ")";
				} else {
					result = result + ")";
				}
			}
		}

		return result;
	}

	/**
	 * Adds one win to the level's counter; values outside 1 to 6 change nothing.
	 */
	private void saveLevel(int level) {
		switch (level) {
		case 1:
			Preferences.edit().putInt(gm.PLAYED_LEVEL_1, Preferences.getInt(gm.PLAYED_LEVEL_1, 0) + 1).commit();
			break;
		case 2:
			Preferences.edit().putInt(gm.PLAYED_LEVEL_2, Preferences.getInt(gm.PLAYED_LEVEL_2, 0) + 1).commit();
			break;
		case 3:
			Preferences.edit().putInt(gm.PLAYED_LEVEL_3, Preferences.getInt(gm.PLAYED_LEVEL_3, 0) + 1).commit();
			break;
		case 4:
			Preferences.edit().putInt(gm.PLAYED_LEVEL_4, Preferences.getInt(gm.PLAYED_LEVEL_4, 0) + 1).commit();
			break;
		case 5:
			Preferences.edit().putInt(gm.PLAYED_LEVEL_5, Preferences.getInt(gm.PLAYED_LEVEL_5, 0) + 1).commit();
			break;
		case 6:
			Preferences.edit().putInt(gm.PLAYED_LEVEL_6, Preferences.getInt(gm.PLAYED_LEVEL_6, 0) + 1).commit();
			break;
		}
	}

	/**
	 * Builds a fresh board for the level. Each cell is a Fruit sized to an equal share of
	 * gameBoard, placed by its left and top margins, tagged with its coordinates and wired to
	 * veggieListener; then the board is scrambled and the clock started.
	 */
	private void setTable(int level) {
		gameBoard.removeAllViews();
		playThis(SOUND_START);
		final int itemsX = levelFormat[level][ITEMS_X];
		final int itemsY = levelFormat[level][ITEMS_Y];
		int states = levelFormat[level][ITEM_STATES];

		// Relies on gameBoard already having its laid-out size; here it is called from a click,
		// after the main layout has been drawn.
		int boardWidth = gameBoard.getWidth();
		int boardHeight = gameBoard.getHeight();

		OnClickListener veggieListener = new OnClickListener() {
			public void onClick(View v) {
				// No sound plays while nowPlaying is false, which is the case during
				// shuffleTable's scrambling clicks.
				if (nowPlaying) {
					playThis(SOUND_TURN);
				}
				int X;
				int Y;
				// The tag is the {x, y} array set when the cell was created.
				int coords[] = (int[]) v.getTag();
				X = coords[0];
				Y = coords[1];

				// Each in-range orthogonal neighbour is flipped. Edge and corner cells have fewer
				// neighbours, so on a 2x2 board a click flips three cells.
				if ((X - 1) >= 0) {
					groceryTable[X - 1][Y].turnState();
					groceryTable[X - 1][Y].startAnimation(turn);
				}

				if ((X + 1) < itemsX) {
					groceryTable[X + 1][Y].turnState();
					groceryTable[X + 1][Y].startAnimation(turn);
				}

				if ((Y - 1) >= 0) {
					groceryTable[X][Y - 1].turnState();
					groceryTable[X][Y - 1].startAnimation(turn);
				}

				if ((Y + 1) < itemsY) {
					groceryTable[X][Y + 1].turnState();
					groceryTable[X][Y + 1].startAnimation(turn);
				}

				// The clicked cell itself is flipped last.
				groceryTable[X][Y].turnState();
				groceryTable[X][Y].startAnimation(turn);

				// The win check runs only during play, so a scramble that passes through a solved
				// board does not end the level.
				if (nowPlaying) {
					if (checkTable()) {
						congratulationsGame();
					}
				}
			}
		};

		groceryTable = new Fruit[itemsX][itemsY];
		tableManners = new RelativeLayout.LayoutParams[itemsX][itemsY];

		veggies = new int[states];
		veggies = getVisuals(level, Theme);

		for (int dX = 0; dX < itemsX; dX++) {
			for (int dY = 0; dY < itemsY; dY++) {
				groceryTable[dX][dY] = new Fruit(this, null, 0, veggies);

				// Example: a 480 by 480 board with 3 columns and 3 rows gives 160 by 160 cells,
				// and cell (2, 1) sits at left 320, top 160. Integer division can leave a few
				// pixels unused at the right and bottom.
				tableManners[dX][dY] = new RelativeLayout.LayoutParams(boardWidth / itemsX, boardHeight / itemsY);
				tableManners[dX][dY].setMargins(boardWidth / itemsX * dX, boardHeight / itemsY * dY, 0, 0);

				gameBoard.addView(groceryTable[dX][dY], tableManners[dX][dY]);
				groceryTable[dX][dY].setScaleType(ImageView.ScaleType.CENTER_INSIDE);
				groceryTable[dX][dY].setTag(new int[] { dX, dY });
				groceryTable[dX][dY].setOnClickListener(veggieListener);
			}
		}
		// Scrambling comes before startScore. shuffleTable leaves nowPlaying true, and startScore
		// first calls stopScore, which clears it, so startScore's own start branch can run.
		shuffleTable();

		startScore();
		showLevel();

	}

	/**
	 * Maps Level 0 to 6 to its name string; any other value gives an empty string.
	 */
	private String getLevelString() {
		String result = "";
		switch (Level) {
		case 0:
			result = getResources().getString(R.string.level_intro);
			break;
		case 1:
			result = getResources().getString(R.string.level_easy);
			break;
		case 2:
			result = getResources().getString(R.string.level_casual);
			break;
		case 3:
			result = getResources().getString(R.string.level_hard);
			break;
		case 4:
			result = getResources().getString(R.string.level_maniac);
			break;
		case 5:
			result = getResources().getString(R.string.level_noway);
			break;
		case 6:
			result = getResources().getString(R.string.level_genius);
			break;
		}
		return result;
	}

	private void showLevel() {
		titleLevel.setText(getResources().getString(R.string.infos_level));
		titleScore.setText(getResources().getString(R.string.infos_score));
		valueLevel.setText(getLevelString());
	}

	/**
	 * Compares every cell's state with the top-left cell's. The board counts as solved only when
	 * none differs, so a board all in state 1 is solved just as one all in state 0.
	 */
	private boolean checkTable() {
		boolean result = true;
		int itemsX = levelFormat[Level][ITEMS_X];
		int itemsY = levelFormat[Level][ITEMS_Y];
		int initState = groceryTable[0][0].state;
		for (int dX = 0; dX < itemsX; dX++) {
			for (int dY = 0; dY < itemsY; dY++) {
				if (initState != groceryTable[dX][dY].state) {
					result = false;
				}
			}
		}
		return result;
	}

	/**
	 * Called by the countdown when Score reaches zero. stopScore clears nowPlaying, so cancelling
	 * this dialog returns to the start screen.
	 */
	private void failGame() {
		stopScore();
		playThis(SOUND_FAIL);
		final Dialog dialog = new Dialog(this);
		dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		dialog.show();
		dialog.setContentView(R.layout.fail);

		OnCancelListener cancelListener = new OnCancelListener() {
			public void onCancel(DialogInterface dialog) {
				if (!nowPlaying) {
					manageInitView(true);
				} else if (nowPaused) {
					resumeScore();
				}
			}
		};

		dialog.setOnCancelListener(cancelListener);

		ImageView newGameButt = (ImageView) dialog.findViewById(R.id.newGameButt);

		OnClickListener failListener = new OnClickListener() {
			public void onClick(View v) {
				playThis(SOUND_CHIRP);
				vibrateThis(VIBRATION_SHORT);
				v.clearAnimation();
				dialog.dismiss();
				// Tag 1 opens the high score dialog and tag 2 the level picker; any other tag just
				// closes the dialog.
				if (Integer.valueOf((String) v.getTag()) == 1) {
					showHighScore();
				}
				if (Integer.valueOf((String) v.getTag()) == 2) {
					newGame();
				}
			}
		};

		newGameButt.setOnClickListener(failListener);
		newGameButt.startAnimation(pulse);
	}

	/**
	 * Stops the clock, then records the win before loadRanks, so the medal and progress shown
	 * already include this game. It also adds the remaining Score to totalScore; for example,
	 * winning with 120 points left raises the total by 120.
	 */
	private void congratulationsGame() {
		vibrateThis(VIBRATION_LONG);
		stopScore();
		playThis(SOUND_WIN);

		saveLevel(Level);
		keepTotalScore(Score);

		final Dialog dialog = new Dialog(this);
		dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		dialog.show();
		dialog.setContentView(R.layout.congrats);

		TextView titleLevel = (TextView) dialog.findViewById(R.id.titleLevel);
		TextView valueLevel = (TextView) dialog.findViewById(R.id.valueLevel);
		TextView titleRank = (TextView) dialog.findViewById(R.id.titleRank);
		TextView valueRank = (TextView) dialog.findViewById(R.id.valueRank);
		TextView valueRankNum = (TextView) dialog.findViewById(R.id.valueRankNum);
		TextView titleTotal = (TextView) dialog.findViewById(R.id.titleTotal);
		TextView valueTotal = (TextView) dialog.findViewById(R.id.valueTotal);
		TextView scoreValue = (TextView) dialog.findViewById(R.id.scoreValue);

		final ImageView medalImage = (ImageView) dialog.findViewById(R.id.medalImage);
		loadRanks();
		// The medal is taken from the rank of the level just won.
		medalImage.setImageDrawable(getResources().getDrawable(iconsRanks[Ranks[Level]]));

		medalImage.startAnimation(rotPulse);
		titleLevel.setTypeface(babycakeFont);
		valueLevel.setTypeface(babycakeFont);
		titleRank.setTypeface(babycakeFont);
		valueRank.setTypeface(babycakeFont);
		valueRankNum.setTypeface(babycakeFont);
		titleTotal.setTypeface(babycakeFont);
		valueTotal.setTypeface(babycakeFont);
		scoreValue.setTypeface(babycakeFont);

		scoreValue.setText("+" + String.valueOf(Score) + " " + getResources().getString(R.string.solved_points));

		valueLevel.setText(getLevelString());
		valueRankNum.setText(getRankProgress(Level));
		valueRank.setText(getResources().getString(titlesRanks[Ranks[Level]]));
		valueTotal.setText(String.valueOf(totalScore));

		OnCancelListener cancelListener = new OnCancelListener() {
			public void onCancel(DialogInterface dialog) {
				medalImage.clearAnimation();
				if (!nowPlaying) {
					manageInitView(true);
				} else if (nowPaused) {
					resumeScore();
				}
			}
		};

		dialog.setOnCancelListener(cancelListener);

		ImageView highScoreButt = (ImageView) dialog.findViewById(R.id.highScoreButt);
		ImageView newGameButt = (ImageView) dialog.findViewById(R.id.newGameButt);

		OnClickListener congratsListener = new OnClickListener() {
			public void onClick(View v) {
				medalImage.clearAnimation();
				playThis(SOUND_CHIRP);
				vibrateThis(VIBRATION_SHORT);
				v.clearAnimation();
				dialog.dismiss();
				if (Integer.valueOf((String) v.getTag()) == 1) {
					showHighScore();
				}
				if (Integer.valueOf((String) v.getTag()) == 2) {
					newGame();
				}
			}
		};

		highScoreButt.setOnClickListener(congratsListener);
		newGameButt.setOnClickListener(congratsListener);

		highScoreButt.setAnimation(pulse);
		newGameButt.setAnimation(reversePulse);
	}

	/**
	 * Clears nowPlaying so the simulated clicks are silent and skip the win check. It then taps
	 * each cell with probability 0.6, in passes, using the same moves a player makes.
	 */
	private void shuffleTable() {
		int itemsX = levelFormat[Level][ITEMS_X];
		int itemsY = levelFormat[Level][ITEMS_Y];
		nowPlaying = false;
		// Passes repeat while the board is still solved, including when a pass happens to land
		// back on a solved board.
		while (checkTable()) {
			for (int dX = 0; dX < itemsX; dX++) {
				for (int dY = 0; dY < itemsY; dY++) {
					if (Math.random() > 0.4) {
						groceryTable[dX][dY].performClick();
					}
				}
			}
		}
		nowPlaying = true;
	}

	/**
	 * Pauses the clock first so it does not run behind the dialog; tag 1 closes the dialog and
	 * resumes, and tag 2 finishes the activity.
	 */
	private void showQuit() {
		pauseScore();
		final Dialog dialog = new Dialog(this);
		dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		dialog.show();
		dialog.setContentView(R.layout.quit);

		OnCancelListener cancelListener = new OnCancelListener() {
			public void onCancel(DialogInterface dialog) {
				if (!nowPlaying) {
					manageInitView(true);
				} else if (nowPaused) {
					resumeScore();
				}
			}
		};

		dialog.setOnCancelListener(cancelListener);

		OnClickListener quitListener = new OnClickListener() {
			public void onClick(View v) {
				playThis(SOUND_CHIRP);
				vibrateThis(VIBRATION_SHORT);
				v.clearAnimation();
				dialog.dismiss();
				if (Integer.valueOf((String) v.getTag()) == 1) {
					if (!nowPlaying) {
						manageInitView(true);
					} else if (nowPaused) {
						resumeScore();
					}
				}
				if (Integer.valueOf((String) v.getTag()) == 2) {
					quitGM();
				}
			}
		};

		ImageView cancelButt = (ImageView) dialog.findViewById(R.id.cancelButt);
		ImageView quitButt = (ImageView) dialog.findViewById(R.id.quitButt);

		cancelButt.setOnClickListener(quitListener);
		quitButt.setOnClickListener(quitListener);

		cancelButt.startAnimation(pulse);
		quitButt.startAnimation(reversePulse);
	}

	/**
	 * Shows a notice, then hands off to a market app through a market search URI.
	 */
	private void openMarket() {
		toastThis(getResources().getString(R.string.market_string));
		startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://search?q=pub:\"Example Publisher\"")));
	}

	/**
	 * Takes the first N drawables of the theme's row, where N is the level's state count. For
	 * example, level 4 has 3 states, so theme 1 yields the first three berries images; N is at
	 * most 4, the row length.
	 */
	private int[] getVisuals(int level, int theme) {
		int result[] = new int[levelFormat[level][ITEM_STATES]];
		for (int i = 0; i < levelFormat[level][ITEM_STATES]; i++) {
			result[i] = stateThemes[theme][i];
		}
		return result;
	}

	/**
	 * Opens the name entry filled with the last saved name, or Player. Submit hides the field and
	 * button, posts totalScore on a background thread and fills the list from the reply on the UI
	 * thread; Play returns to the level picker.
	 */
	private void showHighScore() {
		String defaulfUserName = Preferences.getString(PREFERENCE_PLAYER, "Player");
		final Dialog dialog = new Dialog(this);
		dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		dialog.show();
		dialog.setContentView(R.layout.highscore);

		OnCancelListener cancelListener = new OnCancelListener() {
			public void onCancel(DialogInterface dialog) {
				if (!nowPlaying) {
					manageInitView(true);
				} else if (nowPaused) {
					resumeScore();
				}
			}
		};

		dialog.setOnCancelListener(cancelListener);

		final TextView highScoresText = (TextView) dialog.findViewById(R.id.highScoresText);
		final EditText userNameText = (EditText) dialog.findViewById(R.id.highScoresName);
		userNameText.setText(defaulfUserName);

		highScoresText.setTypeface(babycakeFont);
		userNameText.setTypeface(babycakeFont);

		userNameText.selectAll();
		userNameText.setInputType(InputType.TYPE_TEXT_FLAG_CAP_WORDS);
		InputFilter[] FilterArray = new InputFilter[2];

		// Names are capped at 16 characters and limited to the characters UsernameFilterGeneric
		// accepts.
		FilterArray[0] = new InputFilter.LengthFilter(16);
		FilterArray[1] = new LoginFilter.UsernameFilterGeneric();
		userNameText.setFilters(FilterArray);

		final ImageView buttonPlay = (ImageView) dialog.findViewById(R.id.highScoresPlay);
		buttonPlay.startAnimation(reversePulse);
		buttonPlay.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				playThis(SOUND_CHIRP);
				vibrateThis(VIBRATION_SHORT);
				v.clearAnimation();
				dialog.dismiss();
				newGame();
			}
		});

		final ImageView buttonSubmit = (ImageView) dialog.findViewById(R.id.highScoresSubmit);
		buttonSubmit.startAnimation(pulse);
		buttonSubmit.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				playThis(SOUND_CHIRP);
				vibrateThis(VIBRATION_SHORT);
				v.clearAnimation();
				inputManager.hideSoftInputFromWindow(userNameText.getWindowToken(), 0);
				// An empty name only shows a prompt and sends nothing.
				if (userNameText.getText().toString().length() > 0) {
					toastThis(getResources().getString(R.string.toast_wait));
					highScoresText.setText(Html.fromHtml(getResources().getString(R.string.scores_highscoretext)));
					buttonSubmit.setVisibility(View.GONE);
					userNameText.setVisibility(View.GONE);

					final String userName = userNameText.getText().toString();
					// The device id is read here on the UI thread and used below to mark the
					// player's own row in the reply.
					final String deviceId = getTelephonyDeviceId();

					// the server is asked on a thread of its own, and the answer is shown on the UI thread
					new Thread(new Runnable() {
						public void run() {
							final String serverString = publishResults(userName);
							runOnUiThread(new Runnable() {
								public void run() {
									// The reply is split into rows on </br>, and all pieces except
									// the last are kept. Each row is split again on <br> into
									// display text and its owner's device id. A reply with no
									// separator, such as publishResults' error string, leaves the
									// single no-load entry and shows the no-connection toast.
									String[] scorers = serverString.split("</br>");
									String[] scorersFinal = { getResources().getString(R.string.toast_noload) };

									int index = 0;
									if (scorers.length > 1) {
										scorersFinal = new String[(scorers.length - 1)];
										for (int i = 0; i < (scorers.length - 1); i++) {
											scorersFinal[i] = scorers[i];
										}
										for (int k = 0; k < scorersFinal.length; k++) {
											String[] scoreLine = scorersFinal[k].split("<br>");
											scorersFinal[k] = scoreLine[0];
											if (scoreLine.length > 1) {
												// The row whose id matches this device is
												// highlighted and scrolled to; if none matches, row
												// 0 is selected.
												if (scoreLine[1].equals(deviceId)) {
													index = k;
												}
											}
										}

									} else {
										toastThis(getResources().getString(R.string.toast_nocon));
									}
									// The name is saved whether or not the server answered.
									Preferences.edit().putString(PREFERENCE_PLAYER, userName).commit();

									final ListView scoresText = (ListView) dialog.findViewById(R.id.scorersList);

									ScoresAdapter scoresAdapter = new ScoresAdapter(ctx, scorersFinal, index);

									scoresText.setAdapter(scoresAdapter);
									scoresText.setSelection(index);
								}
							});
						}
					}).start();
				} else {
					toastThis(getResources().getString(R.string.toast_fullname));
				}
			}
		});

	}

	/**
	 * Runs on the worker thread started by showHighScore and blocks on HTTPPoster.doPost. Protocol
	 * and I/O exceptions become a bold error string instead of being thrown.
	 */
	private String publishResults(String userName) {
		String serverString = "";
		// Check value sent with the score: for a 3-letter name and a total of 100 it is (3 + 100 +
		// 3) * 7 - 11 = 731.
		int securityCode = ((((userName.length() + totalScore + 3) * 7) - 11));
		Map<String, String> kvPairs = new HashMap<String, String>();
		kvPairs.put("name", userName);
		kvPairs.put("score", Integer.toString(totalScore));
		kvPairs.put("code", Integer.toString(securityCode));
		kvPairs.put("unicode", getTelephonyDeviceId());
		HttpResponse r;
		try {
			r = HTTPPoster.doPost(SERVER, kvPairs);
			serverString = EntityUtils.toString(r.getEntity());
		} catch (ClientProtocolException e) {
			serverString = "<b>" + getResources().getString(R.string.error_protocol) + "</b>";
		} catch (IOException e) {
			serverString = "<b>" + getResources().getString(R.string.error_connection) + "</b>";
		}
		return serverString;
	}

	/**
	 * Subtracts the amount, shows the new value and returns it; no lower bound is applied here,
	 * since the tick checks for zero.
	 */
	private int keepScore(int ammount) {
		Score = Score - ammount;
		valueScore.setText("" + Score);
		return Score;
	}

	/**
	 * Resets Score to the level's starting value and posts a tick at once, so the first point is
	 * taken immediately and later ones every 1000 ms. Level 1 starts at 50, so about 49 seconds
	 * pass before Score hits 0 and failGame runs.
	 */
	public void startScore() {
		// stopScore clears nowPlaying, so the check below passes even right after shuffleTable has
		// set it.
		stopScore();
		if (!nowPlaying) {

			Score = levelFormat[Level][3];
			runnable = new Runnable() {

				public void run() {
					keepScore(SCORE_PENALTY_SEC);
					if (Score <= 0) {
						failGame();
					} else {
						handler.postDelayed(this, 1000);
					}
				}
			};

			nowPlaying = true;
			nowPaused = false;
			handler.post(runnable);
		}
	}

	/**
	 * Removes the pending tick and clears both flags; nothing happens when no level is running.
	 */
	public void stopScore() {
		if (nowPlaying) {
			handler.removeCallbacks(runnable);
			nowPlaying = false;
			nowPaused = false;
		}
	}

	/**
	 * Stops the ticks and keeps Score in savedScore. The flags stay set so resumeScore knows to
	 * continue.
	 */
	public void pauseScore() {
		if (nowPlaying) {
			nowPaused = true;
			handler.removeCallbacks(runnable);
			savedScore = Score;
			toastThis(getResources().getString(R.string.game_paused));
		}
	}

	/**
	 * Acts only on a paused, running level: restores Score, rebuilds the tick runnable and posts
	 * it at once, so resuming takes a point immediately.
	 */
	public void resumeScore() {
		if (nowPaused) {
			if (nowPlaying) {
				Score = savedScore;
				savedScore = 0;
				runnable = new Runnable() {

					public void run() {
						keepScore(SCORE_PENALTY_SEC);
						if (Score <= 0) {
							failGame();
						} else {
							handler.postDelayed(this, 1000);
						}
					}
				};
				nowPaused = false;
				handler.post(runnable);
				toastThis(getResources().getString(R.string.game_resumed));
			}
		}
	}

	/**
	 * Edits go into the checkboxes and tempTheme. Only Save copies them into the fields, persists
	 * them and redraws; cancelling discards them.
	 */
	private void showSettings() {
		tempTheme = Theme;

		final Dialog dialog = new Dialog(this);
		dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		dialog.show();
		dialog.setContentView(R.layout.settings);

		final TextView themesText = (TextView) dialog.findViewById(R.id.themesInfo);
		final TextView themesName = (TextView) dialog.findViewById(R.id.themesName);
		final CheckBox cbSound = (CheckBox) dialog.findViewById(R.id.cbSound);
		final CheckBox cbVibration = (CheckBox) dialog.findViewById(R.id.cbVibration);

		cbSound.setChecked(soundState);
		cbVibration.setChecked(vibrationState);

		cbSound.setTypeface(babycakeFont);
		cbVibration.setTypeface(babycakeFont);
		themesText.setTypeface(babycakeFont);
		themesName.setTypeface(babycakeFont);

		OnCancelListener cancelListener = new OnCancelListener() {
			public void onCancel(DialogInterface dialog) {
				if (!nowPlaying) {
					manageInitView(true);
				} else if (nowPaused) {
					resumeScore();
				}
			}
		};

		dialog.setOnCancelListener(cancelListener);

		final ImageView buttonSave = (ImageView) dialog.findViewById(R.id.buttonSave);
		buttonSave.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				playThis(SOUND_CHIRP);
				vibrateThis(VIBRATION_SHORT);
				v.clearAnimation();
				soundState = cbSound.isChecked();
				vibrationState = cbVibration.isChecked();
				Theme = tempTheme;
				savePreferences();
				dialog.dismiss();
				// Cells are re-skinned only during a level, when groceryTable matches Level.
				drawTheme(Theme, nowPlaying);
				if (!nowPlaying) {
					manageInitView(true);
				} else if (nowPaused) {
					resumeScore();
				}
			}

		});
		buttonSave.startAnimation(pulse);

		Gallery galleryThemes = (Gallery) dialog.findViewById(R.id.galleryThemes);
		themesAdapter.manageFilter();

		galleryThemes.setAdapter(themesAdapter);
		galleryThemes.setSelection(tempTheme);
		galleryThemes.setOnItemSelectedListener(new OnItemSelectedListener() {
			public void onItemSelected(AdapterView<?> parent, View v, int position, long id) {
				// Selecting a theme only previews it; the chosen index becomes Theme when Save is
				// tapped.
				tempTheme = position;
				themesName.setText(iconsThemes[1][position]);
			}

			public void onNothingSelected(AdapterView<?> arg0) {
				// Unused.
			}
		});
		galleryThemes.setOnItemClickListener(new OnItemClickListener() {

			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// Tapping a theme shows its hint string.
				toastThis(getResources().getString(iconsThemes[2][position]));
			}

		});
	}

	/**
	 * Writes the three settings that readPreferences reads back on the next launch.
	 */
	private void savePreferences() {
		Preferences.edit().putBoolean(PREFERENCE_SOUND, soundState).commit();
		Preferences.edit().putBoolean(PREFERENCE_VIBRATION, vibrationState).commit();
		Preferences.edit().putInt(PREFERENCE_THEME, Theme).commit();
	}

	/**
	 * Adds to the running total and saves it at once.
	 */
	private void keepTotalScore(int addScore) {
		totalScore = totalScore + addScore;
		Preferences.edit().putInt(PREFERENCE_SCORE, totalScore).commit();
	}

	private void showHelp() {
		new AlertDialog.Builder(gm.this).setTitle(Html.fromHtml(getResources().getString(R.string.help_title))).setMessage(Html.fromHtml(getResources().getString(R.string.help_string))).setIcon(R.drawable.icon)
				.setNegativeButton(getResources().getString(R.string.help_continue_button), new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int whichButton) {

					}
				}).show();
	}

	private void showLicense() {
		new AlertDialog.Builder(gm.this).setTitle(Html.fromHtml(getResources().getString(R.string.eula_title))).setMessage(Html.fromHtml(getResources().getString(R.string.eula_string))).setIcon(R.drawable.icon)
				.setNegativeButton(getResources().getString(R.string.eula_continue_button), new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int whichButton) {

					}
				}).show();
	}

	private void showAbout() {
		new AlertDialog.Builder(gm.this).setTitle(Html.fromHtml(getResources().getString(R.string.about_title))).setMessage(Html.fromHtml(getResources().getString(R.string.about_string))).setIcon(R.drawable.icon)
				.setNegativeButton(getResources().getString(R.string.about_continue_button), new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int whichButton) {

					}
				}).show();
	}

	private void showSysReq() {
		new AlertDialog.Builder(gm.this).setTitle(Html.fromHtml(getResources().getString(R.string.sysreq_title))).setMessage(Html.fromHtml(getResources().getString(R.string.sysreq_string))).setIcon(R.drawable.icon)
				.setNegativeButton(getResources().getString(R.string.sysreq_continue_button), new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int whichButton) {

					}
				}).show();
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.options_menu, menu);
		return true;
	}

	/**
	 * Returns true for the six handled items so the selection is treated as consumed; any other id
	 * returns false.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean OK = false;
		// Handle item selection
		switch (item.getItemId()) {
		case R.id.help:
			showHelp();
			OK = true;
			break;
		case R.id.settings:
			showSettings();
			OK = true;
			break;
		case R.id.license:
			showLicense();
			OK = true;
			break;
		case R.id.sysreq:
			showSysReq();
			OK = true;
			break;
		case R.id.about:
			showAbout();
			OK = true;
			break;
		case R.id.quit:
			showQuit();
			OK = true;
			break;
		default:
			OK = false;
			break;
		}
		return OK;
	}

	private void quitGM() {
		finish();
	}

	/**
	 * Returns the telephony device id used to tag submitted scores and to find the player's own
	 * row.
	 */
	private String getTelephonyDeviceId() {
		TelephonyManager mTelephonyMgr = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
		return mTelephonyMgr.getDeviceId();
	}

	/**
	 * Creates the centred toast on first use and only swaps its text afterwards.
	 */
	private void toastThis(CharSequence message) {
		if (t == null) {
			t = Toast.makeText(getApplicationContext(), message, Toast.LENGTH_SHORT);
			t.setGravity(Gravity.CENTER, 0, 0);
		} else {
			t.setText(message);
		}
		t.show();
	}

	public void vibrateThis(int time) {
		if (vibrationState) {
			vibrator.vibrate(time);
		}
	}

	/**
	 * Plays the sound scaled to the music stream's current level over its maximum; for example, 6
	 * of 15 gives 0.4 on both channels. The sound must be one of the five SOUND_ keys loaded in
	 * initSounds.
	 */
	public void playThis(int sound) {
		if (soundState) {
			// Getting the user sound settings
			AudioManager mgr = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
			float streamVolumeCurrent = mgr.getStreamVolume(AudioManager.STREAM_MUSIC);
			float streamVolumeMax = mgr.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
			float volume = streamVolumeCurrent / streamVolumeMax;

			// Playing sound
			soundPool.play(soundPoolMap.get(sound), volume, volume, 1, 0, 1f);
		}
	}

	/**
	 * Lists the score lines as HTML text, one per row, with the row at myPos on a green bar and
	 * the rest on blue.
	 */
	private static class ScoresAdapter extends BaseAdapter {
		private Context myContext;
		private String[] data;
		private int myPos;

		public ScoresAdapter(Context context, String[] dataVar, int myPosVar) {
			data = dataVar;
			myContext = context;
			myPos = myPosVar;
		}

		/**
		 * The number of items in the list is the number of score lines in the
		 * array.
		 * 
		 * @see android.widget.ListAdapter#getCount()
		 */
		public int getCount() {
			return data.length;
		}

		/**
		 * Returns the score line at the given index.
		 * 
		 * @see android.widget.ListAdapter#getItem(int)
		 */
		public Object getItem(int position) {
			return data[position];
		}

		/**
		 * Use the array index as a unique id.
		 * 
		 * @see android.widget.ListAdapter#getItemId(int)
		 */
		public long getItemId(int position) {
			return position;
		}

		/**
		 * Make a view to hold each row.
		 * 
		 * @see android.widget.ListAdapter#getView(int, android.view.View,
		 *      android.view.ViewGroup)
		 */
		public View getView(int position, View convertView, ViewGroup parent) {
			View outputView;
			// Recycled rows are reused, so the background is set on every call to clear a previous
			// row's highlight.
			if (convertView == null) {
				LayoutInflater inflater = (LayoutInflater) myContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
				outputView = inflater.inflate(R.layout.scorer_item, null);
			} else {
				outputView = convertView;
			}
			TextView t = (TextView) outputView.findViewById(R.id.xlist_text);
			if (t != null) {
				t.setText(Html.fromHtml(data[position]));
				LinearLayout item = (LinearLayout) outputView.findViewById(R.id.xgallery_item);
				if (myPos == position) {
					item.setBackgroundResource(R.drawable.bar_green);
				} else {
					item.setBackgroundResource(R.drawable.bar_blue);
				}
			}
			return outputView;
		}
	}

	/**
	 * Feeds the settings gallery one preview image per theme from row 0 of iconsThemes; as an
	 * inner class it reads the activity's metrics.
	 */
	class ThemesAdapter extends BaseAdapter {
		private Context myContext;
		private int[] filters;

		public ThemesAdapter(Context ctx) {
			this.myContext = ctx;
			filters = iconsThemes[0];
		}

		public int getCount() {
			return filters.length;
		}

		public void manageFilter() {
			filters = iconsThemes[0];
		}

		public Object getItem(int position) {
			return position;
		}

		public long getItemId(int position) {
			return position;
		}

		public View getView(int position, View convertView, ViewGroup parent) {
			ImageView image = new ImageView(this.myContext);
			if (convertView == null)
				image.setImageResource(filters[position]);
			// this line adds the pictures to the gallery

			image.setScaleType(ImageView.ScaleType.CENTER);
			image.setBackgroundResource(R.drawable.blank_background);
			// Tiles are 192 by 150 density-independent pixels; at density 1.5 that is 288 by 225
			// pixels.
			image.setLayoutParams(new Gallery.LayoutParams((int) (192 * metrics.density), (int) (150 * metrics.density)));
			return image;
		}

		/**
		 * Scale halves per step away from the centre: 1 at offset 0, 0.5 at offset 1 and 0.25 at
		 * offset 2.
		 */
		public float getScale(boolean focused, int offset) {
			return Math.max(0, 1.0f / (float) Math.pow(2, Math.abs(offset)));
		}
	}

}
