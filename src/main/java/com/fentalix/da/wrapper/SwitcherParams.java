package com.fentalix.da.wrapper;

/**
 * da开关参数
 */
public class SwitcherParams {
    /** hmd：是否黑名单 */
    public boolean isBlacklist;
    /** ggt */
    public int binearSwitcher;
    /** jfq：流量交换开关 */
    public int offersSwitcher;
    /** ts：推送开关 */
    public int pushSwitcher;
    /** jfs：每个积分单位的花费 */
    public int spendPointCount;
    /** gs：关数限制 */
    public int levelLimit;
}
