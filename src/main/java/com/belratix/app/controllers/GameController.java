/*
 * Maps each game data name to the delegates that want its updates. gameDataDidUpdate calls them in
 * registration order, and StormApi.updateGameData drives it once per updated key.
 */
package com.belratix.app.controllers;

import com.belratix.dolphin.controllers.PostGameDataUpdateDelegate;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * Hands each updated part of the game data to the delegates registered for its name.
 */
public class GameController {
    private static GameController instance;
    private final HashMap<String, ArrayList<PostGameDataUpdateDelegate>> delegates =
            new HashMap<String, ArrayList<PostGameDataUpdateDelegate>>();

    public static synchronized GameController instance() {
        // Created on first use; synchronized so that two threads cannot make two controllers.
        if (instance == null) {
            instance = new GameController();
        }
        return instance;
    }

    public void registerPostGameDataUpdateDelegate(String name, PostGameDataUpdateDelegate delegate) {
        ArrayList<PostGameDataUpdateDelegate> list = delegates.get(name);
        if (list == null) {
            list = new ArrayList<PostGameDataUpdateDelegate>();
            delegates.put(name, list);
        }
        // A delegate registered twice for one name is still called once per update.
        if (!list.contains(delegate)) {
            list.add(delegate);
        }
    }

    public void gameDataDidUpdate(String name) {
        ArrayList<PostGameDataUpdateDelegate> list = delegates.get(name);
        if (list != null) {
            // Iterating a copy lets a delegate register others during its callback without
            // disturbing this loop. A name with no list does nothing.
            for (PostGameDataUpdateDelegate delegate : new ArrayList<PostGameDataUpdateDelegate>(list)) {
                delegate.gameDataDidUpdate(name);
            }
        }
    }
}
