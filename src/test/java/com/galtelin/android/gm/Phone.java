package com.galtelin.android.gm;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.drawable.Drawable;
import android.os.Looper;
import android.telephony.TelephonyManager;

import java.lang.reflect.Field;
import java.time.Duration;

import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

/** The phone's part in the tests: the launcher, the device id, the prefs and the clock. */
@RunWith(RobolectricTestRunner.class)
public abstract class Phone {
	static final String DEVICE_ID = "device-0001";

	final Application app = RuntimeEnvironment.getApplication();
	ActivityController<gm> controller;

	SharedPreferences prefs() {
		return app.getSharedPreferences("grocery_madness", Context.MODE_PRIVATE);
	}

	/** Starts gm as a launcher does: from the manifest's launcher intent. */
	gm launch() {
		Intent intent = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
		controller = Robolectric.buildActivity(gm.class, intent).setup();
		deviceId(DEVICE_ID);
		return controller.get();
	}

	/** Sets the id that the activity's TelephonyManager gives: null, as on a tablet, gives none. */
	void deviceId(String id) {
		shadowOf((TelephonyManager) controller.get().getSystemService(Context.TELEPHONY_SERVICE)).setDeviceId(id);
	}

	static void idle(long millis) {
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
	}

	/** The drawable resource that a view shows. */
	static int resId(Drawable d) {
		return shadowOf(d).getCreatedFromResId();
	}

	static Dialog dialog() {
		return ShadowDialog.getLatestDialog();
	}

	@SuppressWarnings("unchecked")
	static <T> T field(Object owner, String name) throws Exception {
		Field f = owner.getClass().getDeclaredField(name);
		f.setAccessible(true);
		return (T) f.get(owner);
	}
}
