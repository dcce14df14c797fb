/*
 * Checks that a click on New game plays the chirp only when sound is on and vibrates only when
 * vibration is on, using one launch per setting. The activity's private soundPool is read through
 * field so that Robolectric's shadow can tell what it played.
 */
package com.galtelin.android.gm;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.media.SoundPool;
import android.os.Vibrator;

import org.junit.Test;
import org.robolectric.shadows.ShadowVibrator;

public class SoundTest extends Phone {
	@Test
	public void soundAndVibrationOnlyWhileTheirSettingIsOn() throws Exception {
		prefs().edit().putBoolean("sound", true).putBoolean("vibrate", false).commit();
		gm activity = launch();
		activity.findViewById(R.id.gameButton).performClick();
		assertTrue(shadowOf((SoundPool) field(activity, "soundPool")).wasResourcePlayed(R.raw.chirp));
		assertFalse(shadowOf((Vibrator) activity.getSystemService(Context.VIBRATOR_SERVICE)).isVibrating());
		// The first activity is destroyed before the prefs change for the second launch.
		controller.pause().stop().destroy();

		// The vibrator's state outlives the activity, so it is reset before the second launch.
		ShadowVibrator.reset();
		prefs().edit().putBoolean("sound", false).putBoolean("vibrate", true).commit();
		activity = launch();
		activity.findViewById(R.id.gameButton).performClick();
		assertFalse(shadowOf((SoundPool) field(activity, "soundPool")).wasResourcePlayed(R.raw.chirp));
		assertTrue(shadowOf((Vibrator) activity.getSystemService(Context.VIBRATOR_SERVICE)).isVibrating());
	}
}
