/*
 * Loads every quest definition from the game data asset once, in file order, and answers questions
 * about quest state and chains. Quests link through childIds; a chain is a run of linked quests
 * that share one chainName. Chains are walked upward by scanning all quests for a parent and
 * downward through childIds. Started state and start times come from QuestManager, and the clock
 * from GameContext.
 */
package com.belratix.dolphin.model;

import com.belratix.app.model.GameContext;
import com.belratix.app.model.Item;
import com.belratix.base.ModelObjectManager;
import com.belratix.base.StormHashMap;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;

/**
 * A quest definition from the game data file. loadById gives the same object for the same id,
 * so quests can be kept in sets.
 */
public class Quest {
    public enum CustomType { None, Tutorial, Event }

    /**
     * Filled once by all() and then only read. The LinkedHashMap keeps file order for rootQuests
     * and for the first-match chain scans.
     */
    private static LinkedHashMap<Integer, Quest> quests;

    public int questId;
    public String title;
    public String iconName;
    /** Task index as a string -> QuestTask. */
    public StormHashMap tasks = new StormHashMap();
    public ArrayList<Integer> childIds;
    public int minLevel;
    public String chainName;
    public CustomType customType;
    /** The intro text shown before a new quest starts, or null. */
    public String introView;
    public boolean autoStart;
    public int expirationTime;
    public int timeLimit;
    public int rewardCash;
    public int rewardExperience;
    public int rewardFavorPoints;
    public int rewardItemId;
    public int rewardItemQuantity;
    public int rewardUnlockItemId;
    public int expiredChainRewardCost;

    @SuppressWarnings("unchecked")
    private Quest(StormHashMap data) {
        questId = data.getInt("questId");
        title = data.getString("title");
        iconName = data.getString("icon");
        // Stays null when the data has no "childIds" array; each caller below checks for that.
        childIds = (ArrayList<Integer>) data.getArray("childIds");
        minLevel = data.getInt("minLevel");
        chainName = data.getString("chainName");
        String type = data.getString("customType");
        // An absent customType means None. A name that is not one of the enum's constants makes
        // valueOf throw IllegalArgumentException.
        customType = type != null ? CustomType.valueOf(type) : CustomType.None;
        introView = data.getString("introView");
        // getBoolean gives false for a missing key, so autoStart defaults to false.
        autoStart = data.getBoolean("autoStart");
        expirationTime = data.getInt("expirationTime");
        timeLimit = data.getInt("timeLimit");
        rewardCash = data.getInt("rewardCash");
        rewardExperience = data.getInt("rewardExperience");
        rewardFavorPoints = data.getInt("rewardFavorPoints");
        rewardItemId = data.getInt("rewardItemId");
        rewardItemQuantity = data.getInt("rewardItemQuantity");
        rewardUnlockItemId = data.getInt("rewardUnlockItemId");
        expiredChainRewardCost = data.getInt("expiredChainRewardCost");
        ArrayList<?> taskList = data.getArray("tasks");
        // The null check ends the loop at once when "tasks" is absent. Each task gets its quest id
        // and index; the third task, for example, is stored under key "2".
        for (int i = 0; taskList != null && i < taskList.size(); i++) {
            tasks.put(Integer.toString(i), new QuestTask(questId, i, (StormHashMap) taskList.get(i)));
        }
    }

    /**
     * Synchronized so that two threads cannot both load the file; later calls only return the
     * cached map.
     */
    private static synchronized HashMap<Integer, Quest> all() {
        if (quests == null) {
            quests = new LinkedHashMap<Integer, Quest>();
            for (Object data : ModelObjectManager.loadAsset("gamedata.json").getArray("quests")) {
                Quest quest = new Quest((StormHashMap) data);
                quests.put(quest.questId, quest);
            }
        }
        return quests;
    }

    public static Quest loadById(int questId) {
        // Gives null for an id not in the file.
        return all().get(questId);
    }

    /**
     * Quests that no other quest lists as a child.
     */
    public static ArrayList<Quest> rootQuests() {
        // Works in two passes: first gather every id named as a child anywhere, then keep the
        // quests whose id was not gathered, in file order. If A lists B, A is a root and B is not.
        HashSet<Integer> children = new HashSet<Integer>();
        for (Quest quest : all().values()) {
            if (quest.childIds != null) {
                children.addAll(quest.childIds);
            }
        }
        ArrayList<Quest> result = new ArrayList<Quest>();
        for (Quest quest : all().values()) {
            if (!children.contains(quest.questId)) {
                result.add(quest);
            }
        }
        return result;
    }

    public boolean isTutorial() {
        return customType == CustomType.Tutorial;
    }

    public boolean isAutoStart() {
        return autoStart;
    }

    /** Not started yet. */
    public boolean isNew() {
        return !QuestManager.instance().isQuestStarted(this);
    }

    /**
     * Past its expirationTime, or past its timeLimit counted from its start.
     */
    public boolean isExpired() {
        int now = GameContext.instance().now();
        // A fixed expirationTime wins over timeLimit when both are set.
        if (expirationTime > 0) {
            return now >= expirationTime;
        }
        if (timeLimit > 0) {
            int startTime = QuestManager.instance().startTimeForQuest(this);
            // A quest not yet started has start time 0 and never expires by timeLimit. A quest
            // started at 1000 with a limit of 3600 expires at 4600.
            return startTime > 0 && now >= startTime + timeLimit;
        }
        return false;
    }

    public boolean isChain() {
        return chainName != null;
    }

    /** The quest before this one in its chain, or null for the chain's first. */
    private Quest chainParent() {
        for (Quest quest : all().values()) {
            // The parent must both list this quest as a child and share its chainName; the first
            // match in file order is taken.
            if (quest.childIds != null && quest.childIds.contains(questId) && chainName.equals(quest.chainName)) {
                return quest;
            }
        }
        return null;
    }

    /** The quest after this one in its chain, or null for the chain's last. */
    private Quest chainChild() {
        if (childIds != null) {
            for (Integer childId : childIds) {
                Quest child = loadById(childId);
                // Only the first child sharing the chain name continues the chain; children
                // outside it are skipped.
                if (child != null && chainName.equals(child.chainName)) {
                    return child;
                }
            }
        }
        return null;
    }

    public int chainLength() {
        // Counts from this quest's place forward. For a chain A, B, C called on B, chainPart gives
        // 2 and the walk down adds C, for 3.
        int length = chainPart();
        for (Quest quest = chainChild(); quest != null; quest = quest.chainChild()) {
            length++;
        }
        return length;
    }

    /** Its place in its chain, from 1. */
    public int chainPart() {
        int part = 1;
        // Walks upward one parent at a time, and each step rescans every quest.
        for (Quest quest = chainParent(); quest != null; quest = quest.chainParent()) {
            part++;
        }
        return part;
    }

    private Quest chainLast() {
        Quest last = this;
        for (Quest quest = chainChild(); quest != null; quest = quest.chainChild()) {
            last = quest;
        }
        return last;
    }

    /** The item that the chain's last quest rewards, or 0. */
    public int chainRewardItemId() {
        // Gives 0 for a standalone quest. For a chain, it is the reward of the chain's last quest,
        // whichever part this is.
        return isChain() ? chainLast().rewardItemId : 0;
    }

    public String chainRewardImageName() {
        Item item = Item.loadById(chainRewardItemId());
        // Falls back to this quest's own icon when the reward id is 0 or names no item.
        return item != null ? item.icon : icon();
    }

    public int expiredChainRewardCost() {
        return expiredChainRewardCost;
    }

    public String icon() {
        return iconName;
    }

    public QuestTask taskAtIndex(int index) {
        // Gives null for an index with no task.
        return (QuestTask) tasks.get(Integer.toString(index));
    }
}
