/*
 * App callbacks: onAdInitOver once switch setup completes, plus those inherited from
 * AdStatusListener.
 */
package com.fentalix.da.wrapper;

/**
 * 应用的监听：初始化完毕及积分变化
 */
public interface AdListener extends AdStatusListener {
    void onAdInitOver(String slotName);
}
