package com.belratix.app.model;

import com.belratix.dolphin.model.UserItem;

import java.util.HashMap;

/**
 * Item counts on and off the board, and cash changes not yet applied to the player.
 */
public class BoardManager {
    private static BoardManager instance;
    /** Cash spent on the board that is not yet taken from userInfo.cash. */
    private int cachedCashDelta;

    public static synchronized BoardManager instance() {
        if (instance == null) {
            instance = new BoardManager();
        }
        return instance;
    }

    public void storeItem(int itemId, int quantity) {
        GameContext context = GameContext.instance();
        UserItem item = context.storedItems().get(Integer.toString(itemId));
        if (item == null) {
            item = new UserItem();
            item.itemId = itemId;
            item.giftName = "";
            context.storedItems().put(Integer.toString(itemId), item);
        }
        item.count += quantity;
        item.lastStoredTime = context.now();
    }

    /** Item id -> how many the player has, placed and stored. */
    public HashMap<Integer, Integer> onAndOffBoardItemCounts() {
        HashMap<Integer, Integer> counts = new HashMap<Integer, Integer>();
        GameContext context = GameContext.instance();
        if (context.board != null) {
            for (Integer itemId : context.board.itemIds) {
                counts.merge(itemId, 1, Integer::sum);
            }
        }
        for (UserItem item : context.storedItems().values()) {
            counts.merge(item.itemId, item.count, Integer::sum);
        }
        return counts;
    }

    public int cachedCashDelta() {
        return cachedCashDelta;
    }

    public void flushCachedQuantityChanges() {
        GameContext.instance().userInfo.cash -= cachedCashDelta;
        cachedCashDelta = 0;
    }
}
