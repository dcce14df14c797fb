/*
 * Checks the market button: a click shows the market_string toast and starts an ACTION_VIEW intent
 * whose URI has the market scheme and the search host.
 */
package com.galtelin.android.gm;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

public class MarketTest extends Phone {
	@Test
	public void marketButtonToastsAndSearchesTheMarket() {
		gm activity = launch();
		activity.findViewById(R.id.marketButton).performClick();

		assertEquals(activity.getString(R.string.market_string), ShadowToast.getTextOfLatestToast());
		// Robolectric records the started intent instead of opening anything.
		Intent intent = shadowOf(activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, intent.getAction());
		assertEquals("market", intent.getData().getScheme());
		assertEquals("search", intent.getData().getHost());
	}
}
