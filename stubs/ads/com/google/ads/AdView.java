// Stand-in for the ad SDK's AdView (not served by the package registries): a plain, banner-sized,
// empty View that a layout takes. It makes no network call and shows no ad.
package com.google.ads;

import android.app.Activity;
import android.view.View;

public class AdView extends View {
	private final AdSize adSize;

	public AdView(Activity activity, AdSize adSize, String adUnitId) {
		super(activity);
		this.adSize = adSize;
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		float density = getResources().getDisplayMetrics().density;
		setMeasuredDimension(resolveSize((int) (adSize.width * density), widthMeasureSpec), resolveSize((int) (adSize.height * density), heightMeasureSpec));
	}

	public void loadAd(AdRequest request) {
		// No ad network here: the banner stays empty.
	}
}
