package com.fentalix.da.wrapper;

/**
 * 交给广告平台的数据，平台拿到后即就绪
 */
public class AdData {
}
