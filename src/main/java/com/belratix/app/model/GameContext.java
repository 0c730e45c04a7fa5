package com.belratix.app.model;

import com.belratix.base.ConfigManager;
import com.belratix.base.RootAppBase;
import com.belratix.base.RootGameContext;
import com.belratix.base.StormHashMap;
import com.belratix.dolphin.model.ChangeEvent;
import com.belratix.dolphin.model.ProfileInfo;
import com.belratix.dolphin.model.QuestManager;
import com.belratix.dolphin.model.UserInfo;
import com.belratix.dolphin.model.UserItem;

import org.json.JSONObject;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * This game's state: the player, the stored items, the neighbours, the board, and the change
 * events not yet sent to the server. Hands the player's stats to the quest engine.
 */
public class GameContext extends RootGameContext implements QuestManager.QuestManagerAssistant {
    public UserInfo userInfo;
    public Board board;
    public ArrayList<ProfileInfo> groupMembers = new ArrayList<ProfileInfo>();
    private HashMap<String, UserItem> storedItems = new HashMap<String, UserItem>();
    private StormHashMap userInfoData;
    public final ArrayList<ChangeEvent> changeEvents = new ArrayList<ChangeEvent>();

    /** The context registered as "GameContext". */
    public static GameContext instance() {
        return (GameContext) ConfigManager.instance().getValue("GameContext");
    }

    @Override
    public void mergeChanges(StormHashMap gameData) {
        super.mergeChanges(gameData);
        if (gameData.getDictionary("userInfo") != null) {
            userInfoData = gameData.getDictionary("userInfo");
            userInfo = new UserInfo(userInfoData);
        }
        if (gameData.getArray("storedItems") != null) {
            storedItems = new HashMap<String, UserItem>();
            for (Object obj : gameData.getArray("storedItems")) {
                StormHashMap data = (StormHashMap) obj;
                UserItem item = new UserItem();
                item.itemId = data.getInt("itemId");
                item.count = data.getInt("count");
                item.giftName = data.getString("giftName");
                item.lastStoredTime = data.getInt("lastStoredTime");
                storedItems.put(Integer.toString(item.itemId), item);
            }
        }
        if (gameData.getArray("groupMembers") != null) {
            groupMembers = new ArrayList<ProfileInfo>();
            for (Object obj : gameData.getArray("groupMembers")) {
                groupMembers.add(new ProfileInfo(((StormHashMap) obj).getString("profileId")));
            }
        }
        if (gameData.getDictionary("board") != null) {
            board = new Board(gameData.getDictionary("board"));
        }
    }

    /** Keeps the last userInfo the server sent in the app's preferences. */
    @Override
    public void cacheUserInfo() {
        RootAppBase.instance().getSharedPreferences("GameContext", 0).edit()
                .putString("userInfo", new JSONObject(userInfoData).toString()).apply();
    }

    /** Seconds since the epoch. */
    public int now() {
        return (int) (System.currentTimeMillis() / 1000);
    }

    public synchronized void addChangeEvent(ChangeEvent event) {
        changeEvents.add(event);
    }

    /** Item id as a string -> the stored item. */
    public HashMap<String, UserItem> storedItems() {
        return storedItems;
    }

    public int userStatOffense() {
        return userInfo != null ? userInfo.statOffense : 0;
    }

    public int userStatDefense() {
        return userInfo != null ? userInfo.statDefense : 0;
    }

    /** Only the player's own board is loaded here, from gameData "board". */
    public boolean isCurrentBoardHome() {
        return board != null;
    }
}
