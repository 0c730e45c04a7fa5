package com.belratix.app.model;

import com.belratix.base.ModelObjectManager;
import com.belratix.base.StormHashMap;

import java.util.HashMap;

/**
 * An item definition from the game data file; the same object for the same id.
 */
public class Item {
    private static HashMap<Integer, Item> items;

    public int itemId;
    public String icon;
    /** The item this one is a rotation of, or 0. */
    public int unrotatedItemId;
    public int unlockLevel;
    /** 1 for a board expansion to rewardValue by rewardValue2. */
    public int rewardType;
    public int rewardValue;
    public int rewardValue2;
    private boolean forceUnlocked;

    private Item(StormHashMap data) {
        itemId = data.getInt("itemId");
        icon = data.getString("icon");
        unrotatedItemId = data.getInt("unrotatedItemId");
        unlockLevel = data.getInt("unlockLevel");
        rewardType = data.getInt("rewardType");
        rewardValue = data.getInt("rewardValue");
        rewardValue2 = data.getInt("rewardValue2");
    }

    public static synchronized Item loadById(int itemId) {
        if (items == null) {
            items = new HashMap<Integer, Item>();
            for (Object data : ModelObjectManager.loadAsset("gamedata.json").getArray("items")) {
                Item item = new Item((StormHashMap) data);
                items.put(item.itemId, item);
            }
        }
        return items.get(itemId);
    }

    public int getUnrotatedItemId() {
        return unrotatedItemId != 0 ? unrotatedItemId : itemId;
    }

    /** Unlocked at its level, or by a quest's reward. */
    public boolean isUnlocked() {
        return forceUnlocked || GameContext.instance().userInfo.getLevel() >= unlockLevel;
    }

    public void forceUnlock() {
        forceUnlocked = true;
    }
}
