/*
 * Base for ad platforms, each identified by a type name that also picks its manifest metadata: the
 * pid comes from the key typeName + "_PID" and the ad id from typeName + "_ID". It holds the
 * application context, a fetch status starting at NEVER_GOT, a point balance and the last non-null
 * ad data. All point changes go through setPoints, which notifies the registered AdStatusListener,
 * so spendPoints notifies it too. Subclasses supply loading, requesting, the quit view and the
 * show-more, pop and push actions.
 */
package com.fentalix.da.wrapper;

import android.content.Context;
import android.view.View;

public abstract class AdPlatform {

	private String slotName;

	private GettingStatus status = GettingStatus.NEVER_GOT;
	private String pid;
	private Context context;
	private String adId;
	private int points;
	private AdData adData;
	private AdStatusListener listener;

	public AdPlatform(Context memberContext, String typeName) {
		// Keeping the application context, not the passed one, stops the platform from holding on
		// to an activity.
		context = memberContext.getApplicationContext();
		slotName = typeName;
		pid = SwitcherManager.getMetaData(context, typeName + "_PID");
		adId = SwitcherManager.getMetaData(context, typeName + "_ID");
	}

	protected abstract void loadAd();

	protected void spendPoints(int cost) {
		setPoints(points - cost);
	}

	protected abstract void requestAd(Context activityContext, AdSlot adSlot);

	protected final void setListener(AdStatusListener listener) {
		this.listener = listener;
	}

	public final void setStatus(GettingStatus status) {
		this.status = status;
	}

	protected void setAdData(AdData adData) {
		if (adData != null) {
			this.adData = adData;
		}
	}

	protected void clearContext() {
		context = null;
	}

	public void setPoints(int points) {
		this.points = points;
		if (listener != null) {
			listener.onChanged();
		}
	}

	protected final GettingStatus getStatus() {
		return status;
	}

	protected String getPid() {
		return pid;
	}

	protected final String getAdId() {
		return adId;
	}

	protected final int getPoints() {
		return points;
	}

	protected final Context getContext() {
		return context;
	}

	protected abstract View getQuitAdView(Context context);

	/**
	 * @return 是否已经取数据
	 */
	protected boolean isReady() {
		return false;
	}

	protected final String getSlotName() {
		return slotName;
	}

	protected int getLimit() {
		return -1;
	}

	/**
	 * 点击"更多"图标时
	 */
	protected abstract void onShowMore(Context activityContext);

	/**
	 * 展示弹窗广告
	 */
	protected abstract void onShowPopAd(Context activityContext);

	/**
	 * 展示推送广告
	 */
	protected abstract void onShowPush(Context activityContext);
}
