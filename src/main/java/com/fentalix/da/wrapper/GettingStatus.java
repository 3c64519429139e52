/*
 * Lifecycle of a data fetch: not yet fetched, fetching, fetched or failed.
 */
package com.fentalix.da.wrapper;

/**
 * 数据获取状态
 */
public enum GettingStatus {
    NEVER_GOT, GETTING, HAVE_GOT, GET_FAILED
}
