package com.belratix.dolphin.model;

import com.belratix.app.model.Item;
import com.belratix.base.StormHashMap;

import java.util.ArrayList;

/**
 * One task of a quest. Its criteria name the items ("itemId") or missions ("missionId") that
 * count for it.
 */
public class QuestTask {
    public int questId;
    public int taskIndex;
    public QuestTaskType taskType;
    public int value;
    public int delta;
    public int skipCost;
    public ArrayList<StormHashMap> criteria = new ArrayList<StormHashMap>();

    QuestTask(int questId, int taskIndex, StormHashMap data) {
        this.questId = questId;
        this.taskIndex = taskIndex;
        taskType = QuestTaskType.valueOf(data.getInt("taskType"));
        value = data.getInt("value");
        delta = data.getInt("delta");
        skipCost = data.getInt("skipCost");
        ArrayList<?> list = data.getArray("criteria");
        if (list != null) {
            for (Object criterion : list) {
                criteria.add((StormHashMap) criterion);
            }
        }
    }

    public Quest quest() {
        return Quest.loadById(questId);
    }

    /**
     * True when a criterion names the item or the item it is a rotation of. A task without
     * criteria counts any item, unless a named item is required (counting owned items).
     */
    public boolean criteriaMatchesItem(Item item, boolean namedItemRequired) {
        if (item == null) {
            return false;
        }
        if (criteria.isEmpty()) {
            return !namedItemRequired;
        }
        for (StormHashMap criterion : criteria) {
            int itemId = criterion.getInt("itemId");
            if (itemId == item.itemId || itemId == item.getUnrotatedItemId()) {
                return true;
            }
        }
        return false;
    }

    /** A task without criteria counts any mission. */
    public boolean criteriaMatchesMissionId(int missionId) {
        if (criteria.isEmpty()) {
            return true;
        }
        for (StormHashMap criterion : criteria) {
            if (criterion.getInt("missionId") == missionId) {
                return true;
            }
        }
        return false;
    }
}
