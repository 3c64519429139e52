/*
 * Runnable that tells the controller's listener, if one is set, that initialization is over,
 * passing the FIRST_DA_TYPE ad's slot name. It then calls removeExtraData(null) whether or not a
 * listener exists.
 */
package com.fentalix.da.wrapper;

/**
 * 初始化完毕的操作
 */
final class AdInitOverTask implements Runnable {

    AdInitOverTask (AdController controller) {
        this.controller = controller;
    }
    
    private AdController controller;
    
    @Override
    final public void run() {
        if (controller.adListener != null) {
            controller.adListener.onAdInitOver(controller.getAd("FIRST_DA_TYPE").getSlotName());
        }
        controller.removeExtraData(null);
    }

}
