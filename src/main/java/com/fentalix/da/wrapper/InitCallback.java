/*
 * Completion hook for SwitcherManager; AdController uses it to post init-over to the main thread.
 */
package com.fentalix.da.wrapper;

/**
 * da开关获取完毕的回调
 */
public interface InitCallback {
    void onComplete();
}
