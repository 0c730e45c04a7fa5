package com.belratix.base;

/**
 * The state the server's gameData is merged into.
 */
public class RootGameContext {
    /** The map that login returns; its "token" signs later calls. */
    public StormHashMap session;

    public void mergeChanges(StormHashMap gameData) {
        StormHashMap newSession = gameData.getDictionary("session");
        if (newSession != null) {
            session = newSession;
        }
    }

    public void cacheUserInfo() {
    }
}
