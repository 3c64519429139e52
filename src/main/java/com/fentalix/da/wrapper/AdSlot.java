/*
 * A feature unlocked with points; launchAd decides on it and passes it to PointHandler.
 */
package com.fentalix.da.wrapper;

/**
 * 需要积分解锁的功能
 */
public class AdSlot {
    public String name;
    public int level;
    public int pointCount;
    public boolean displayed;
}
