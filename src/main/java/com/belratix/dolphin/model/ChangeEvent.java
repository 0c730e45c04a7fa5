package com.belratix.dolphin.model;

import com.belratix.base.StormHashMap;

import java.lang.reflect.Field;

/**
 * A change made on the device that the server is told of through applyChanges.
 */
public class ChangeEvent {
    public int time;

    /** The event as sent: its "type" (the class name) and each public field. */
    public StormHashMap toHashMap() {
        StormHashMap map = new StormHashMap();
        map.put("type", getClass().getSimpleName());
        try {
            for (Field field : getClass().getFields()) {
                map.put(field.getName(), field.get(this));
            }
        } catch (IllegalAccessException e) {
            throw new IllegalStateException(e);
        }
        return map;
    }

    public static class QuestCompleted extends ChangeEvent {
        public int questId;
    }

    public static class FinishExpiredQuest extends ChangeEvent {
        public int questId;
        public boolean buyReward;
    }

    public static class QuestTask extends ChangeEvent {
        public int questId;
        public int taskIndex;
        public int taskType;
        public int value;
    }

    public static class SkipQuestTask extends ChangeEvent {
        public int questId;
        public int taskIndex;
        public int skipCost;
    }

    public static class StartQuest extends ChangeEvent {
        public int questId;
    }
}
