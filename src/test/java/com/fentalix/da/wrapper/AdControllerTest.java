package com.fentalix.da.wrapper;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;

import com.fentalix.da.wrapper.activity.AdActivityLauncher;
import com.fentalix.da.wrapper.activity.PointNotEnoughActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class AdControllerTest extends AdTestBase {

    private final List<String> heard = new ArrayList<String>();
    private final AdListener listener = new AdListener() {
        @Override
        public void onAdInitOver(String slotName) {
            heard.add("init " + slotName);
        }

        @Override
        public void onChanged() {
            heard.add("changed");
        }
    };
    private final Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
    private final PointHandler pointHandler = new PointHandler() {};

    /** the app's start: init, then the main looper runs until the app hears onAdInitOver */
    private AdController init() throws InterruptedException {
        AdController controller = new AdController(activity);
        controller.init(APP_ID, "market7", listener, null);
        for (int i = 0; i < 2000 && !heard.contains("init REPLACE"); i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertTrue(heard.contains("init REPLACE"));
        return controller;
    }

    private AdSlot show(AdController controller, int points) {
        controller.getAd("FIRST_DA_TYPE").setPoints(points);
        AdSlot slot = new AdSlot();
        slot.name = "skin";
        slot.level = 2;
        slot.pointCount = 3;
        controller.showAd(activity, slot, pointHandler);
        assertTrue("waiting dialog shown", ShadowDialog.getLatestDialog().isShowing());
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse("waiting dialog closed", ShadowDialog.getLatestDialog().isShowing());
        return slot;
    }

    @Test
    public void initReachesTheAppWithTheSlotName() throws Exception {
        init();
        assertEquals("REPLACE", heard.get(0).substring(5));
        assertEquals(GettingStatus.GET_FAILED, SwitcherManager.getInstance(activity).getStatus());
    }

    @Test
    public void slotWithEnoughPointsGoesThroughAndIsGranted() throws Exception {
        write("ads.example/" + APP_ID + ".xml", "<config>" + switches(0, 1, 1, 2, 0) + "</config>");
        AdController controller = init();

        assertTrue(show(controller, 6).displayed);
        assertTrue(activity.getSharedPreferences("ad_use_right", 0).getBoolean("skin2", false));
        assertTrue("granted: no points needed any more", show(controller, 0).displayed);
        assertNull(shadowOf(activity).getNextStartedActivity());
    }

    @Test
    public void slotWithTooFewPointsShowsPointNotEnough() throws Exception {
        write("ads.example/" + APP_ID + ".xml", "<config>" + switches(0, 1, 1, 2, 0) + "</config>");
        AdController controller = init();

        assertFalse(show(controller, 5).displayed);
        Intent next = shadowOf(activity).getNextStartedActivity();
        assertEquals(PointNotEnoughActivity.class.getName(), next.getComponent().getClassName());
        assertFalse(activity.getSharedPreferences("ad_use_right", 0).getBoolean("skin2", false));
    }

    @Test
    public void slotGoesThroughWithoutCostWhenSwitchesAreNotThere() throws Exception {
        AdController controller = init();

        assertTrue(show(controller, 0).displayed);
        assertFalse(activity.getSharedPreferences("ad_use_right", 0).getBoolean("skin2", false));
    }

    @Test
    public void slotBelowTheLevelLimitGoesThroughWithoutCost() throws Exception {
        write("ads.example/" + APP_ID + ".xml", "<config>" + switches(0, 1, 1, 2, 4) + "</config>");
        AdController controller = init();

        assertTrue("level 2 of limit 4", show(controller, 0).displayed);
        assertNull(shadowOf(activity).getNextStartedActivity());
    }

    @Test
    public void pointsReportedByTheNetworkReachTheApp() throws Exception {
        AdController controller = init();
        controller.getAd("FIRST_DA_TYPE").setPoints(40);
        assertEquals("changed", heard.get(heard.size() - 1));
    }

    @Test
    public void showAdActivityOpensTheOfferWall() throws Exception {
        init();
        pointHandler.showAdActivity(activity);
        Intent next = shadowOf(activity).getNextStartedActivity();
        assertEquals(AdActivityLauncher.class.getName(), next.getComponent().getClassName());
        assertTrue(Robolectric.buildActivity(AdActivityLauncher.class, next).setup().get().isFinishing());
    }
}
