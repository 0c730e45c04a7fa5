/*
 * Maps the numeric task types of the quest data to enum constants and back; QuestTask's
 * constructor resolves its taskType number through valueOf(int), and value() gives the number
 * back.
 */
package com.belratix.dolphin.model;

/**
 * Task types; value() is the number that the game data file and the change events use.
 */
public enum QuestTaskType {
    /**
     * The numbers run 1 to 31 with no gaps and no duplicates, so valueOf(int) can match at most
     * one constant.
     */
    ItemGain(1), ItemHave(2), ItemPlace(3), ItemUpgrade(4), ContractStart(5), ContractHarvest(6),
    Water(7), WaterNeighbor(8), GiftSend(9), GiftReceive(10), GiftRequest(11), Fertilize(12),
    SpendItems(13), AvatarChange(14), VisitCommunity(15), VisitNeighbor(16), NeighborHave(17),
    Expand(18), UserHaveName(19), UserHaveS8Id(20), UserFbConnect(21), StatOffense(22),
    StatDefense(23), AnimalBreedStart(24), AnimalBreedFinish(25), AnimalCrossbreedStart(26),
    AnimalCrossbreedFinish(27), MissionStart(28), MissionFinish(29), FightVictory(30), FightRob(31);

    private final int value;

    QuestTaskType(int value) {
        this.value = value;
    }

    public int value() {
        return value;
    }

    /**
     * Scans every constant in declaration order; a number with no constant, such as 0 or 32,
     * returns null instead of throwing, so a QuestTask built from it holds a null taskType.
     */
    public static QuestTaskType valueOf(int value) {
        for (QuestTaskType type : values()) {
            if (type.value == value) {
                return type;
            }
        }
        return null;
    }
}
