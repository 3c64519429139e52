/*
 * Immutable holder for the logo path that ConfigProvider reads from meta-data.
 */
package com.fentalix.controler.tools.common.entity;

/**
 * 应用的广告配置
 */
public class AdConfig {

    private final String logo;

    public AdConfig(String logo) {
        this.logo = logo;
    }

    /**
     * @return 水印logo图片的路径，应用没有配置时为null
     */
    public String getLogo() {
        return logo;
    }
}
