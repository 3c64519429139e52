package com.fentalix.da.wrapper;

import android.app.Dialog;
import android.content.Context;

/**
 * 广告启动前的检查任务
 */
final class AdLaunchCheckTask implements Runnable {

	private final Context context;
	private final AdSlot adData;
	private final PointHandler pointHandler;
	private final Dialog dialog;

    AdLaunchCheckTask(
            AdController controller, Context context, AdSlot adData, PointHandler pointHandler, Dialog dialog) {
        this.controller = controller;
		this.context = context;
		this.adData = adData;
		this.pointHandler = pointHandler;
		this.dialog = dialog;
	}
    
    private AdController controller;

	@Override
	final public void run() {
		if (controller.getAd("FIRST_DA_TYPE").getStatus() == GettingStatus.HAVE_GOT

				&& SwitcherManager.getInstance(controller.context).getStatus() == GettingStatus.HAVE_GOT) {
			controller.launchAd(context, adData, pointHandler);
		} else {
			AdBitmapHelper.logInfo(this, "point状态：" + ((AdPlatform) controller.ads.get("FIRST_DA_TYPE")).getStatus());
			AdBitmapHelper.logInfo(this, "da开关数据状态：" + SwitcherManager.getInstance(controller.context).getStatus());
			pointHandler.markDisplayed(adData);
		}

		try {
			dialog.cancel();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

}
