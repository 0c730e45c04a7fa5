/*
 * Drives QuestManager through its game-event methods after a full launch and login, then checks
 * current and completed quests, task progress, rewards, skip costs and notifications. The
 * expectations rest on the quest data and player state the test server sends at login, such as
 * quest ids 2, 3, 5, 7 and 40 and the player's cash of 1000. Helpers read progress by quest id and
 * task index, filter GameContext.changeEvents by class, and read the newest alert dialog's text
 * through Robolectric.
 */
package com.belratix.dolphin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;

import com.belratix.AppTest;
import com.belratix.app.model.BoardManager;
import com.belratix.app.model.Item;
import com.belratix.dolphin.model.ChangeEvent;
import com.belratix.dolphin.model.ProfileInfo;
import com.belratix.dolphin.model.Quest;
import com.belratix.dolphin.model.QuestManager;
import com.belratix.dolphin.model.QuestTask;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/** The quest engine as the app joins it, with the player data from the stand-in's login. */
public class QuestManagerTest extends AppTest {
    private final List<QuestManager.Notification> heard = new ArrayList<QuestManager.Notification>();
    /**
     * Collects each notification; every test that calls listen() removes the observer again,
     * because the QuestManager singleton outlives the test instance.
     */
    private final QuestManager.NotificationObserver observer = heard::add;

    private static Set<Integer> currentIds() {
        Set<Integer> ids = new HashSet<Integer>();
        for (Quest quest : quests().currentQuests()) {
            ids.add(quest.questId);
        }
        return ids;
    }

    private static QuestTask task(int questId, int index) {
        return Quest.loadById(questId).taskAtIndex(index);
    }

    private static int progress(int questId, int index) {
        return quests().progressForTask(task(questId, index));
    }

    private static <T extends ChangeEvent> List<T> events(Class<T> type) {
        List<T> result = new ArrayList<T>();
        // The order of changeEvents is kept, so get(0) is the earliest event of the given type.
        for (ChangeEvent event : context().changeEvents) {
            if (type.isInstance(event)) {
                result.add(type.cast(event));
            }
        }
        return result;
    }

    private static String latestDialog() {
        // Reads the message of the newest dialog through Robolectric's shadow, so the check covers
        // only the latest dialog shown.
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        return shadowOf(dialog).getMessage().toString();
    }

    private void listen() {
        heard.clear();
        quests().addObserver(observer);
    }

    @Test
    public void currentQuestsAfterLoginFollowLevelTutorialAndAutoStart() {
        launch();
        // Quest 1 is missing because it is already completed, 4 waits for a higher level, and 8
        // waits for quest 2 to complete.
        assertEquals(Set.of(2, 3, 5, 6, 7, 10, 20, 30, 40), currentIds());
        assertTrue(quests().isQuestStarted(Quest.loadById(3)));
        assertEquals(3, events(ChangeEvent.StartQuest.class).get(0).questId);

        listen();
        // levelUp re-evaluates quests with the new level, and its UNSTARTED_QUESTS notification
        // lists only the newly available quest 4.
        context().userInfo.level = 20;
        quests().levelUp();
        assertTrue(currentIds().contains(4));
        assertEquals(QuestManager.Notification.UNSTARTED_QUESTS, heard.get(0).name());
        assertEquals(List.of(Quest.loadById(4)), heard.get(0).info().get(QuestManager.Notification.UNSTARTED_QUESTS));

        Quest keeper = Quest.loadById(8);
        // A child id that loads nothing must not stop the rebuild; the change is made on the
        // loaded quest itself, so it is undone in finally.
        keeper.childIds = new ArrayList<Integer>(List.of(99)); // a child that no longer loads
        context().userInfo.completedQuestIds.add(8);
        try {
            quests().gameDataDidUpdate("userInfo");
        } finally {
            keeper.childIds = null;
        }
        // The rebuild still finishes and keeps quest 2 current.
        assertTrue(currentIds().contains(2));

        context().userInfo.completedQuestIds.remove(Integer.valueOf(1));
        // With quest 1 no longer completed and tutorialStep non-zero, the tutorial quest is the
        // only current one.
        context().userInfo.tutorialStep = 1;
        quests().gameDataDidUpdate("userInfo");
        assertEquals(Set.of(1), currentIds());
        quests().removeObserver(observer);
    }

    @Test
    public void gameEventsMoveTaskProgress() {
        launch();
        // Task 11 of quest 40 takes its progress from the login's statOffense, 7, without any
        // event.
        assertEquals(7, progress(40, 11)); // StatOffense: the login's userInfo, through the app's assistant
        Item apple = Item.loadById(1);
        quests().upgradeItem(apple);
        quests().startContract(apple);
        quests().fertilizeItem(apple);
        quests().requestItem(apple);
        quests().changeAvatarItem(apple);
        quests().finishMission(4);
        quests().finishMission(3);
        quests().fightVictory(2);
        quests().fightVictory(3);
        quests().visitProfile(new ProfileInfo("stranger"));
        quests().waterItem(apple, new ProfileInfo("n1/farm"));
        quests().sendItem(apple, 2);
        quests().spendCash(200, apple);
        quests().gainItem(apple, 1);
        // Expected progress for tasks 0 to 12 of quest 40; index 11 keeps the login stat of 7,
        // unchanged by the events above.
        int[] expected = {1, 1, 1, 1, 1, 1, 1, 1, 1, 2, 1, 7, 200};
        for (int i = 0; i < expected.length; i++) {
            assertEquals("task " + i, expected[i], progress(40, i));
        }
        assertEquals(0, progress(10, 0)); // an unstarted quest does not move
        assertTrue(events(ChangeEvent.QuestTask.class).size() > 0);
    }

    @Test
    public void completionGrantsEveryRewardOnceAndMakesChildrenCurrent() {
        launch();
        listen();
        long cash = context().userInfo.cash;
        int experience = context().userInfo.experience;
        Item turnedApple = Item.loadById(2);
        // Quest 2's task starts at 1 of a target of 3; the repeated placements check that the cash
        // of 100, the experience of 20 and the QuestCompleted event are granted only once.
        quests().placeItem(turnedApple);
        quests().placeItem(turnedApple);
        quests().placeItem(turnedApple);
        assertTrue(quests().isCompletedQuest(Quest.loadById(2)));
        assertEquals(cash + 100, context().userInfo.cash);
        assertEquals(experience + 20, context().userInfo.experience);
        assertEquals(1, events(ChangeEvent.QuestCompleted.class).size());
        assertTrue(currentIds().contains(8));
        assertFalse(currentIds().contains(2));
        // Completion is announced, but not as the last notification, since one more follows it.
        assertEquals(QuestManager.Notification.COMPLETED_QUESTS, heard.get(heard.size() - 2).name());

        // the unlock reward, through the expansion that the board reaches
        Quest expansion = Quest.loadById(6);
        quests().startQuest(expansion, true);
        assertFalse(Item.loadById(5).isUnlocked());
        // A 12 by 12 board satisfies the expansion task once haveExpansion re-checks the board.
        context().board.width = 12;
        context().board.height = 12;
        quests().haveExpansion();
        assertTrue(quests().isCompletedQuest(expansion));
        assertTrue(Item.loadById(5).isUnlocked());
        // The login's 20 favor plus 3 from quest 6's reward.
        assertEquals(20 + 3, context().userInfo.favorAmount);
        quests().removeObserver(observer);
    }

    @Test
    public void haveItemAndBreedingWithFourOwnedCompleteAndStoreTheReward() {
        launch();
        // Quest 7's first task counts owned items; it starts at 3, and storing one more then
        // reporting storedItems lifts it to four.
        assertEquals(3, progress(7, 0));
        BoardManager.instance().storeItem(3, 1);
        quests().gameDataDidUpdate("storedItems");
        assertTrue(quests().isCompletedQuest(Quest.loadById(7)));
        // four owned count the breeding task as done; the quest's reward stores one more cow
        assertEquals(3, context().storedItems().get("3").count);
        assertEquals(1, events(ChangeEvent.QuestCompleted.class).size());
    }

    @Test
    public void skipCostRoundsUpAndIsCapped() {
        launch();
        QuestTask orchard = task(2, 0);
        // 10 x (3 - 1) / 3 = 6.67
        assertEquals(7, quests().skipCostForTask(orchard));
        QuestTask neighbors = task(3, 0);
        // custom target: 2 neighbours + delta 1
        assertEquals(3, quests().targetForTask(neighbors));
        assertEquals(2, progress(3, 0));
        assertEquals(4, quests().skipCostForTask(neighbors));
        context().userInfo.groupSize = 1;
        quests().haveNeighbors();
        // 4 x 3 / 1 = 12, capped at the task's skip cost
        assertEquals(4, quests().skipCostForTask(neighbors));
        assertEquals(0, quests().skipCostForTask(task(40, 9)));
    }

    @Test
    public void skipTaskChargesFavorAndCompletes() {
        launch();
        QuestTask orchard = task(2, 0);
        context().userInfo.favorAmount = 6;
        // 6 favor is below the cost of 7, so the skip is refused.
        assertFalse(quests().canSkipTask(orchard));
        context().userInfo.favorAmount = 20;
        assertTrue(quests().canSkipTask(orchard));
        quests().skipTask(orchard);
        // 20 - 7 = 13; the SkipQuestTask event records the same cost of 7.
        assertEquals(13, context().userInfo.favorAmount);
        ChangeEvent.SkipQuestTask skip = events(ChangeEvent.SkipQuestTask.class).get(0);
        assertEquals(7, skip.skipCost);
        assertEquals(2, skip.questId);
        assertTrue(quests().isCompletedQuest(Quest.loadById(2)));
        // Once the quest is completed, the task can no longer be skipped, even with favor left.
        assertFalse(quests().canSkipTask(orchard));
    }

    @Test
    public void finishExpiredQuestWithAndWithoutTheChainReward() {
        launch();
        Quest old = Quest.loadById(30);
        // Finishing without the reward completes quest 30 and records buyReward false.
        quests().finishExpiredQuest(old, false);
        assertTrue(quests().isCompletedQuest(old));
        assertFalse(events(ChangeEvent.FinishExpiredQuest.class).get(0).buyReward);

        Quest festival = Quest.loadById(20);
        context().userInfo.favorAmount = 5;
        quests().finishExpiredQuest(festival, true);
        // With 5 favor the purchase is refused with a dialog, and quest 20 stays current.
        assertEquals("You don't have enough favor points.", latestDialog());
        assertTrue(currentIds().contains(20));

        context().userInfo.favorAmount = 20;
        quests().finishExpiredQuest(festival, true);
        // 20 - 8 = 12, so the chain reward costs 8; buying it stores one item 7 and completes
        // quest 21, leaving 20 and the already finished 30 out of the current set.
        assertEquals(12, context().userInfo.favorAmount);
        assertEquals(1, context().storedItems().get("7").count);
        assertTrue(quests().isCompletedQuest(Quest.loadById(21)));
        assertEquals(Set.of(2, 3, 5, 6, 7, 10, 40), currentIds());
    }

    @Test
    public void spendCashOnAQuestTask() {
        launch();
        quests().spendCash(1500, 5, 0);
        // Cash is 1000 at login, so 1500 falls 500 short; the dialog shows the shortfall and the
        // task's progress stays 0.
        assertEquals("You need 500 more coins.", latestDialog());
        assertEquals(0, progress(5, 0));

        quests().spendCash(300, 5, 0);
        assertTrue(quests().isCompletedQuest(Quest.loadById(5)));
        // 300 is spent, then quest 5's reward of 500 is added.
        assertEquals(1000 - 300 + 500, context().userInfo.cash);
        assertEquals(300, events(ChangeEvent.QuestTask.class).stream()
                .filter(event -> event.questId == 5).findFirst().get().value);
    }

    @Test
    public void notificationsQueueWhileBlocked() {
        launch();
        listen();
        // While blocked, notifications are held back; unblocking sends them as one notification
        // that lists both progressed tasks in the order of the events.
        quests().setBlockNotifications(true);
        Item apple = Item.loadById(1);
        quests().upgradeItem(apple);
        quests().startContract(apple);
        assertTrue(heard.isEmpty());
        quests().setBlockNotifications(false);
        assertEquals(1, heard.size());
        assertEquals(List.of(task(40, 0), task(40, 1)),
                heard.get(0).info().get(QuestManager.Notification.PROGRESSED_QUEST_TASKS));
        quests().removeObserver(observer);
    }

    @Test
    public void visitsCountEachNeighbourOnce() {
        launch();
        // "n1/home" and "n1" count as the same neighbour, so progress is 1 until "n2" adds a
        // second.
        quests().visitNeighbor("n1/home");
        quests().visitNeighbor("n1");
        assertEquals(1, progress(3, 1));
        quests().visitProfile(new ProfileInfo("n2"));
        assertEquals(2, progress(3, 1));
    }

    @Test
    public void queriesByTypeStartAndTouch() {
        launch();
        // Quest 6 is the only current Event quest, and quest 1 the only completed Tutorial quest.
        assertEquals(Set.of(Quest.loadById(6)), quests().currentQuestsWithCustomType(Quest.CustomType.Event));
        assertEquals(Set.of(Quest.loadById(1)), quests().completedQuestsWithCustomType(Quest.CustomType.Tutorial));
        assertTrue(quests().isQuestStarted(Quest.loadById(2)));
        assertFalse(quests().isQuestStarted(Quest.loadById(5)));
        assertEquals(1, progress(2, 0));
        assertEquals(3, quests().targetForTask(task(2, 0)));
        // The task of an unstarted quest reports a target of 0.
        assertEquals(0, quests().targetForTask(task(5, 0)));
        // Quest 3 was touched when it was auto-started at login, so its time is positive.
        assertTrue(quests().lastTouchedTimeForQuest(Quest.loadById(3)) > 0);
    }
}
