package com.belratix.dolphin.controllers;

/**
 * Hears that a part of the game data ("userInfo", "storedItems", ...) was updated.
 */
public interface PostGameDataUpdateDelegate {
    void gameDataDidUpdate(String updatedDataName);
}
