package com.fentalix.da.wrapper;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.os.Bundle;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class SwitcherManagerTest extends AdTestBase {

    private static AdSlot slot(String name, int level, int pointCount) {
        AdSlot slot = new AdSlot();
        slot.name = name;
        slot.level = level;
        slot.pointCount = pointCount;
        return slot;
    }

    /** requestConfig as init calls it; returns once the InitCallback has run */
    private SwitcherManager request() throws Exception {
        SwitcherManager manager = SwitcherManager.getInstance(RuntimeEnvironment.getApplication());
        CountDownLatch done = new CountDownLatch(1);
        manager.setCallback(done::countDown);
        manager.requestConfig();
        assertTrue("InitCallback ran", done.await(20, TimeUnit.SECONDS));
        return manager;
    }

    @Test
    public void switchesServedByAdsHostReachTheApp() throws Exception {
        write("ads.example/" + APP_ID + ".xml", "<config>" + switches(0, 1, 1, 2, 3) + "</config>");

        SwitcherManager manager = request();

        assertEquals(GettingStatus.HAVE_GOT, manager.getStatus());
        assertTrue(manager.isOffersEnabled());
        assertTrue(manager.isBinearEnabled());
        assertEquals(10, manager.calcCost(slot("skin", 1, 5)));
        assertTrue(hosts.requests.get(0).startsWith("GET http://ads.example/adXml.mobi?appId=" + APP_ID + "&"));
    }

    @Test
    public void missingAppFallsBackToConfig1Entry() throws Exception {
        write("config1.example/ad/AdvertisingControl.xml", "<apps><app id=\"other\">" + switches(0, 1, 1, 9, 0)
            + "</app><app id=\"" + APP_ID + "\">" + switches(0, 0, 1, 3, 0) + "</app></apps>");
        write("config2.example/xml/AdvertisingControl.xml", "<apps><app id=\"" + APP_ID + "\">"
            + switches(0, 1, 1, 7, 0) + "</app></apps>");

        SwitcherManager manager = request();

        assertEquals(GettingStatus.HAVE_GOT, manager.getStatus());
        assertFalse(manager.isBinearEnabled());
        assertEquals(6, manager.calcCost(slot("skin", 1, 2)));
    }

    @Test
    public void noSourceWithTheAppEndsInGetFailedWithCallback() throws Exception {
        write("config1.example/ad/AdvertisingControl.xml", "<apps><app id=\"other\">" + switches(0, 1, 1, 9, 0)
            + "</app></apps>");

        SwitcherManager manager = request();

        assertEquals(GettingStatus.GET_FAILED, manager.getStatus());
        assertEquals(3, hosts.requests.size());
        assertTrue(hosts.requests.get(2).startsWith("GET http://config2.example/"));
        assertEquals(-1, manager.calcCost(slot("skin", 1, 2)));
    }

    @Test
    public void blacklistedDeviceGetsAllAdsOffWithoutRequest() throws Exception {
        StringBuilder devices = new StringBuilder();
        for (int i = 0; i < 11; i++) {
            devices.append("device").append(i).append(';');
        }
        assertTrue(SwitcherManager.writeFile(sys + "/.a/.b", devices.toString(), false));
        DeviceInfo.marketId = "market7";
        write("ads.example/" + APP_ID + ".xml", "<config>" + switches(0, 1, 1, 2, 3) + "</config>");

        SwitcherManager manager = request();

        assertEquals(GettingStatus.HAVE_GOT, manager.getStatus());
        assertFalse(manager.isOffersEnabled());
        assertFalse(manager.isBinearEnabled());
        assertTrue(hosts.requests.isEmpty());
        assertEquals("market7", SwitcherManager.readFile(sys + "/.a/.a"));
        assertTrue(manager.hasPermission(slot("skin", 1, 2)));

        new File(sys, ".a/w").createNewFile();
        assertFalse("the w flag lifts the local blacklist", BlacklistChecker.isBlacklisted());
    }

    @Test
    public void stateRoundTrips() throws Exception {
        write("ads.example/" + APP_ID + ".xml", "<config>" + switches(0, 1, 1, 4, 3) + "</config>");
        Bundle state = new Bundle();
        request().saveState(state);

        SwitcherManager.getInstance(RuntimeEnvironment.getApplication()).disableAll();
        SwitcherManager manager = SwitcherManager.getInstance(RuntimeEnvironment.getApplication());
        manager.restoreState(state);

        assertEquals(GettingStatus.HAVE_GOT, manager.getStatus());
        assertTrue(manager.isBinearEnabled());
        assertEquals(8, manager.calcCost(slot("skin", 1, 2)));
    }

    @Test
    public void permissionForVipGrantedAndNotGranted() {
        SwitcherManager manager = SwitcherManager.getInstance(RuntimeEnvironment.getApplication());
        AdSlot skin = slot("skin", 2, 1);
        assertFalse(manager.hasPermission(skin));

        manager.markPermissionGranted(skin);
        assertTrue(manager.hasPermission(skin));
        assertFalse("another level is not granted", manager.hasPermission(slot("skin", 3, 1)));

        RuntimeEnvironment.getApplication().getSharedPreferences("ad_use_right", 0).edit()
            .putBoolean("vip0", true).commit();
        assertTrue(manager.hasPermission(slot("music", 1, 1)));
    }

    @Test
    public void enableAllAndDisableAll() {
        SwitcherManager manager = SwitcherManager.getInstance(RuntimeEnvironment.getApplication());
        manager.enableAll();
        assertTrue(manager.isOffersEnabled());
        assertTrue(manager.isBinearEnabled());
        assertEquals(3, manager.calcCost(slot("skin", 1, 3)));
        assertEquals(GettingStatus.HAVE_GOT, manager.getStatus());

        manager.disableAll();
        assertFalse(manager.isOffersEnabled());
        assertFalse(manager.isBinearEnabled());
        assertEquals(-1, manager.calcCost(slot("skin", 1, 3)));
    }
}
