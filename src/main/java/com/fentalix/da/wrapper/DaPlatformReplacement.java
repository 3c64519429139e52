/*
 * Placeholder platform under the type name REPLACE. It loads, requests and shows nothing, ignores
 * point spending and reports a limit of 0. Its only behaviour is in setAdData, which passes the
 * data to the base and then moves the status from NEVER_GOT or GET_FAILED to HAVE_GOT.
 */
package com.fentalix.da.wrapper;

import android.content.Context;
import android.view.View;

public class DaPlatformReplacement extends AdPlatform {
	public DaPlatformReplacement(Context context) {
		super(context, "REPLACE");
	}

	@Override
	public final void loadAd() {	}

	@Override
	protected final void requestAd(Context context, AdSlot adSlot) {

	}

	@Override
	protected final int getLimit() {
		return 0;
	}

	@Override
	protected final void setAdData(AdData adData) {
		super.setAdData(adData);

		if (getStatus() == GettingStatus.NEVER_GOT || getStatus() == GettingStatus.GET_FAILED) {
			setStatus(GettingStatus.HAVE_GOT);
		}
	}

	@Override
	protected final void spendPoints(int cost) {
	}

	@Override
	protected View getQuitAdView(Context context) {
		return null;
	}

	@Override
	protected void onShowMore(Context context) {

	}

	@Override
	protected void onShowPopAd(Context context) {

	}

	@Override
	protected void onShowPush(Context context) {

	}
}
