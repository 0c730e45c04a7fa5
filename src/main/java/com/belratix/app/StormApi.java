/*
 * Connects the game's state to the server. The app's package name serves as the API context. Each
 * key of a server gameData update is announced through GameController. Recorded change events go
 * out through applyChanges and are dropped only after the server confirms them.
 */
package com.belratix.app;

import com.belratix.app.controllers.GameController;
import com.belratix.app.model.GameContext;
import com.belratix.base.RootAppBase;
import com.belratix.base.StormApiBase;
import com.belratix.base.StormApiRequestDelegate;
import com.belratix.base.StormHashMap;
import com.belratix.dolphin.model.ChangeEvent;

import java.util.ArrayList;

/**
 * This game's server API, registered as "StormApi".
 */
public class StormApi extends StormApiBase {

    @Override
    protected String getApiContext() {
        return RootAppBase.instance().getPackageName();
    }

    /** Hands each part of gameData to its post-update delegates (QuestManager among them). */
    @Override
    protected void updateGameData(StormHashMap gameData) {
        // Iterating a copy of the key set keeps this loop valid if a delegate adds or removes keys
        // of gameData while it is being told of an update.
        for (String name : new ArrayList<String>(gameData.keySet())) {
            GameController.instance().gameDataDidUpdate(name);
        }
    }

    /**
     * Sends the change events that the game recorded; those sent are dropped once the server
     * has taken them.
     */
    @Override
    public void applyChanges(final StormApiRequestDelegate delegate) {
        final GameContext context = GameContext.instance();
        final ArrayList<ChangeEvent> sent;
        // Locking on the context uses the same monitor as the synchronized addChangeEvent, so the
        // copy never catches the list mid-add. Events added after this copy stay queued for a
        // later call.
        synchronized (context) {
            sent = new ArrayList<ChangeEvent>(context.changeEvents);
        }
        ArrayList<StormHashMap> changes = new ArrayList<StormHashMap>();
        for (ChangeEvent event : sent) {
            changes.add(event.toHashMap());
        }
        StormHashMap parameters = new StormHashMap();
        parameters.put("changes", changes);
        asyncCallMethod("applyChanges", parameters, new StormApiRequestDelegate() {
            public void apiCalledWithResult(StormHashMap callResult) {
                // getBoolean gives false for a missing "success", so such a reply keeps the
                // events. ChangeEvent keeps Object's equals, so removeAll drops only the
                // snapshot's own objects, never events queued since.
                if (callSucceeded(callResult) && callResult.getBoolean("success")) {
                    synchronized (context) {
                        context.changeEvents.removeAll(sent);
                    }
                }
                // The caller hears the result whether or not the events were dropped; null means
                // nobody waits.
                if (delegate != null) {
                    delegate.apiCalledWithResult(callResult);
                }
            }
        });
    }

    @Override
    public void getAds(StormApiRequestDelegate delegate) {
        asyncCallMethod("getAds", new StormHashMap(), delegate);
    }
}
