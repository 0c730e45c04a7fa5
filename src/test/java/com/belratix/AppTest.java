package com.belratix;

import static org.junit.Assert.fail;

import com.belratix.app.model.GameContext;
import com.belratix.dolphin.activity.QuestMenuActivity;
import com.belratix.dolphin.model.QuestManager;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;

import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import stubs.StandInServer;

/**
 * Starts the app the way a user does: its launcher, the quest menu, logging in against the
 * stand-in server on this machine.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTest {
    protected static StandInServer server;
    protected QuestMenuActivity menu;
    protected ActivityController<QuestMenuActivity> controller;

    @Before
    public void startServer() throws Exception {
        if (server == null) {
            server = new StandInServer();
            System.setProperty("storm.api.url", server.url());
        }
        server.requests.clear();
        server.paid = false;
    }

    /** Launches the menu and waits for the login to arrive and the delayed task refresh. */
    protected QuestMenuActivity launch() {
        controller = Robolectric.buildActivity(QuestMenuActivity.class).setup();
        menu = controller.get();
        waitFor(() -> GameContext.instance().userInfo != null);
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        return menu;
    }

    @After
    public void closeMenu() {
        if (controller != null) {
            controller.pause().stop().destroy();
        }
    }

    protected static QuestManager quests() {
        return QuestManager.instance();
    }

    protected static GameContext context() {
        return GameContext.instance();
    }

    /** Runs the main looper until the condition holds, for up to ten seconds. */
    protected static void waitFor(BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 10000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                fail("timed out");
            }
            ShadowLooper.idleMainLooper();
            try {
                Thread.sleep(5);
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
        }
    }
}
