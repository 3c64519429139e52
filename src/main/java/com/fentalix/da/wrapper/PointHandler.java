/*
 * Overridable hooks for point-related screens. By default it opens the ad activity, flags an
 * AdSlot as displayed by setting its displayed field, and starts PointNotEnoughActivity to report
 * a shortfall.
 */
package com.fentalix.da.wrapper;

import android.content.Context;
import android.content.Intent;

import com.fentalix.da.wrapper.activity.AdActivityLauncher;
import com.fentalix.da.wrapper.activity.PointNotEnoughActivity;

/**
 * 积分处理器
 */
public abstract class PointHandler {

	public void showAdActivity(Context context) {
		AdActivityLauncher.launchByActivity(context);
	}

	/**
	 * 标记已经展示了
	 *
	 * @param adSlot 将被标记已经展示的
	 */
	public void markDisplayed(AdSlot adSlot) {
		adSlot.displayed = true;
	}

	/**
	 * 提示积分不足
	 */
	public void showPointNotEnough(Context context) {
		context.startActivity(new Intent(context, PointNotEnoughActivity.class));
	}
}
