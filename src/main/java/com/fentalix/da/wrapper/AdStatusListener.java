/*
 * Callback run by AdPlatform.setPoints each time a platform's point balance is assigned.
 */
package com.fentalix.da.wrapper;

public interface AdStatusListener {
    void onChanged();
}
