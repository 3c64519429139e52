/*
 * Runnable that launches an ad for a slot only when both the FIRST_DA_TYPE ad and the switcher
 * configuration have reached HAVE_GOT. Otherwise it logs both statuses and marks the slot as
 * displayed through the point handler. In either case it then cancels the dialog, and any
 * exception from cancel is printed instead of propagated.
 */
package com.fentalix.da.wrapper;

import android.app.Dialog;
import android.content.Context;

/**
 * 广告启动前的检查任务
 */
final class AdLaunchCheckTask implements Runnable {

	private final Context context;
	private final AdSlot adSlot;
	private final PointHandler pointHandler;
	private final Dialog dialog;

    AdLaunchCheckTask(
            AdController controller, Context context, AdSlot adSlot, PointHandler pointHandler, Dialog dialog) {
        this.controller = controller;
		this.context = context;
		this.adSlot = adSlot;
		this.pointHandler = pointHandler;
		this.dialog = dialog;
	}
    
    private AdController controller;

	@Override
	final public void run() {
		if (controller.getAd("FIRST_DA_TYPE").getStatus() == GettingStatus.HAVE_GOT
				&& SwitcherManager.getInstance(controller.context).getStatus() == GettingStatus.HAVE_GOT) {
			controller.launchAd(context, adSlot, pointHandler);
		} else {
			AdBitmapHelper.logInfo(this, "point状态：" + controller.getAd("FIRST_DA_TYPE").getStatus());
			AdBitmapHelper.logInfo(this, "da开关数据状态：" + SwitcherManager.getInstance(controller.context).getStatus());
			// Marking the slot displayed in place of launching means the caller proceeds as though
			// the ad had already been shown.
			pointHandler.markDisplayed(adSlot);
		}

		try {
			dialog.cancel();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

}
