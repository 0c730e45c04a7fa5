/*
 * Holds the player's state, read once in the constructor from a userInfo dictionary. All fields
 * are public and are changed in place afterwards: favor points through adjustFavorAmount, and
 * level, tutorialStep or groupSize directly, as the quest tests do. isNeighborProfile checks a
 * profile against the group members kept in GameContext.
 */
package com.belratix.dolphin.model;

import com.belratix.app.model.GameContext;
import com.belratix.base.StormHashMap;

import java.util.ArrayList;

/**
 * The player's state from gameData "userInfo".
 */
public class UserInfo {
    public ArrayList<Integer> completedQuestIds;
    public StormHashMap questProgressMap;
    public int level;
    public long cash;
    public int experience;
    public int favorAmount;
    /** The player and the neighbours. */
    public int groupSize;
    public String name;
    public String accountName;
    /** 0 when the player is not in the tutorial. */
    public int tutorialStep;
    public int statOffense;
    public int statDefense;

    @SuppressWarnings("unchecked")
    public UserInfo(StormHashMap data) {
        // The cast is unchecked, so the element types of the list are never verified here.
        completedQuestIds = (ArrayList<Integer>) data.getArray("completedQuestIds");
        questProgressMap = data.getDictionary("questProgressMap");
        level = data.getInt("level");
        Object cashValue = data.get("cash");
        // Cash is read as a raw Number so that a value beyond int range keeps its size; any other
        // value, or a missing key, becomes 0.
        cash = cashValue instanceof Number ? ((Number) cashValue).longValue() : 0;
        experience = data.getInt("experience");
        favorAmount = data.getInt("favorAmount");
        groupSize = data.getInt("groupSize");
        name = data.getString("name");
        accountName = data.getString("accountName");
        tutorialStep = data.getInt("tutorialStep");
        statOffense = data.getInt("statOffense");
        statDefense = data.getInt("statDefense");
    }

    public int getLevel() {
        return level;
    }

    /** Spends favor points. */
    public void adjustFavorAmount(int cost) {
        // The balance is not checked, so a cost above it leaves favorAmount below zero, and a
        // negative cost adds points.
        favorAmount -= cost;
    }

    public boolean isNeighborProfile(ProfileInfo profile) {
        if (profile == null || profile.profileId == null) {
            return false;
        }
        // Only the part before the first slash is compared, so a profile "n1/farm" matches a
        // member whose profileId is "n1"; an id without a slash is compared whole.
        String profileId = profile.profileId.split("/")[0];
        for (ProfileInfo member : GameContext.instance().groupMembers) {
            if (profileId.equals(member.profileId)) {
                return true;
            }
        }
        return false;
    }
}
