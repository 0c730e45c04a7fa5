/*
 * Tracks the player's quests: which are completed, which are currently available, and a per-quest
 * progress record kept in a map keyed by quest id. Game actions arrive through public hooks such
 * as placeItem, gainItem or visitNeighbor; each finds matching tasks in the current quests and
 * records new progress through setProgress. setProgress then tries to complete the quest, and
 * completion grants rewards, logs a change event and rebuilds the current set from the children of
 * completed quests. Results reach observers as named notifications, which are queued while
 * blocking is on and delivered when it is turned off. start() loads the saved state and runs again
 * whenever user info is reloaded.
 */
package com.belratix.dolphin.model;

import android.os.Handler;

import com.belratix.app.controllers.GameController;
import com.belratix.app.controllers.helpers.TutorialParser;
import com.belratix.app.model.Board;
import com.belratix.app.model.BoardManager;
import com.belratix.app.model.GameContext;
import com.belratix.app.model.Item;
import com.belratix.base.StormHashMap;
import com.belratix.dolphin.AppBase;
import com.belratix.dolphin.controllers.PostGameDataUpdateDelegate;
import com.belratix.dolphin.utilities.DialogManager;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Vector;

/**
 * Singleton; the first call to instance() constructs it, and construction registers it for three
 * game-data update names that gameDataDidUpdate dispatches on.
 */
public class QuestManager implements PostGameDataUpdateDelegate {

    private static QuestManager instance;
    /**
     * Observers receive every delivered notification in insertion order; addObserver keeps this
     * list free of duplicates.
     */
    private Vector<NotificationObserver> observers;
    private QuestManagerAssistant assistant;
    /**
     * Starts true, so every notification posted before the first setBlockNotifications(false) is
     * queued rather than delivered.
     */
    private boolean blockNotifications;
    /**
     * Notification name to a list of pending items, merged without duplicates; null whenever
     * nothing is queued.
     */
    private StormHashMap queuedNotification;

    /**
     * Quests the player can work on now; updateCurrentQuests assigns a fresh set, so an Iterable
     * taken from currentQuests() earlier keeps seeing the old set.
     */
    private HashSet<Quest> currentQuests;
    /**
     * Per quest id (decimal string) a map that may hold "startTime", "progress", "tracking",
     * "customTargets" and "skippedTasks"; the entry is removed when the quest completes.
     */
    private StormHashMap questProgressMap;
    public HashSet<Quest> completedQuests;
    /**
     * In-memory time of the last start, progress change or skip per quest id; start() does not
     * clear it.
     */
    private StormHashMap lastTouchedTimeByQuestId;

    public static QuestManager instance() {
        if (instance == null)
            instance = new QuestManager();
        return instance;
    }

    /**
     * Notifications stay blocked and all sets stay empty until start() loads saved state.
     */
    private QuestManager() {
        observers = new Vector<NotificationObserver>();
        blockNotifications = true;
        currentQuests = new HashSet<Quest>();
        completedQuests = new HashSet<Quest>();
        questProgressMap = new StormHashMap();
        lastTouchedTimeByQuestId = new StormHashMap();

        // These registrations are what make gameDataDidUpdate run for "groupMembers", "userInfo"
        // and "storedItems".
        GameController.instance().registerPostGameDataUpdateDelegate("groupMembers", this);
        GameController.instance().registerPostGameDataUpdateDelegate("userInfo", this);
        GameController.instance().registerPostGameDataUpdateDelegate("storedItems", this);
    }

    /**
     * Membership uses equals, so adding the same observer twice leaves one entry.
     */
    public void addObserver(final NotificationObserver ob) {
        if (observers.contains(ob) == false)
            observers.add(ob);
    }

    public void removeObserver(final NotificationObserver ob) {
        observers.remove(ob);
    }

    /**
     * Without an assistant refreshStats records no progress for StatOffense or StatDefense tasks.
     */
    public void installAssistant(final QuestManagerAssistant assistant) {
        this.assistant = assistant;
    }

    /**
     * Rebuilds completed quests and progress from the saved user info, recomputes current quests,
     * then schedules a full task refresh one second later.
     */
    public void start() {
        ArrayList<Integer> array = GameContext.instance().userInfo.completedQuestIds;
        StormHashMap quests = GameContext.instance().userInfo.questProgressMap;

        // Missing saved lists are treated as empty so a new player starts with no completed quests
        // and no progress.
        if (array == null) {
            array = new ArrayList<Integer>();
        }
        if (quests == null) {
            quests = new StormHashMap();
        }

        // Ids that Quest.loadById cannot resolve are dropped, so completedQuests holds only
        // loadable quests.
        completedQuests = new HashSet<Quest>(array.size());
        for (final Integer questId : array) {
            final Quest quest = Quest.loadById(questId);
            if (quest != null)
                completedQuests.add(quest);
        }

        questProgressMap = new StormHashMap();

        // Keep progress only for quests that can still be loaded
        for (final String questIdStr : quests.keySet()) {
            // Integer.valueOf throws NumberFormatException if a saved key is not a decimal number.
            final Quest quest = Quest.loadById(Integer.valueOf(questIdStr));
            if (quest != null) {
                questProgressMap.put(questIdStr, quests.get(questIdStr));
            }
        }

        // Current quests must exist before refreshTasks runs, because every task lookup reads
        // currentQuests.
        updateCurrentQuests();

        final Runnable refreshTasksRunnable = new Runnable() {
			@Override
			public void run() {
				refreshTasks();
			}
        };
        // new Handler() binds to the calling thread's Looper, so start() must run on a thread that
        // has one; the refresh runs there after 1000 ms.
        new Handler().postDelayed(refreshTasksRunnable, 1000);
    }

    /**
     * True when the tutorial parser reports the tutorial, or when any tutorial root quest is not
     * yet completed.
     */
    private boolean isTutorialMode() {
        boolean tutorialMode = TutorialParser.instance().isUserInTutorial();
        if (!tutorialMode) {
            // an unfinished tutorial root quest keeps the user in tutorial mode
            for (final Quest quest : Quest.rootQuests()) {
                if (quest.isTutorial() && !completedQuests.contains(quest)) {
                    tutorialMode = true;
                    break;
                }
            }
        }
        return tutorialMode;
    }

    public int currentQuestCount() {
        return currentQuests.size();
    }
    public Iterable<Quest> currentQuests() {
        return currentQuests;
    }

    /**
     * Candidates are the children of completed quests plus the root quests; each must be
     * uncompleted and within the player's level, and in tutorial mode only tutorial quests
     * qualify. Example: completed A has children B and C, B is done and C needs level 5 while the
     * player is level 3, so neither becomes current. Auto-start quests are started with a change
     * event; startQuest does nothing more for one already started. Other quests that were not
     * current before are reported as unstarted.
     */
    private void updateCurrentQuests() {
        final ArrayList<Quest> unstartedQuests = new ArrayList<Quest>();
        // The snapshot lets the loop tell newly available quests from ones already shown, so only
        // new ones go into the unstarted notification.
        final HashSet<Quest> oldCurrentQuests = new HashSet<Quest>(currentQuests);
        currentQuests = new HashSet<Quest>();
        final boolean tutorialMode = isTutorialMode();
        for (final Quest quest : completedQuests) {
            if (quest == null || quest.childIds == null)
                continue;
            for (final Integer childId : quest.childIds) {
                final Quest childQuest = Quest.loadById(childId);
                if (childQuest == null || completedQuests.contains(childQuest))
                    continue;
                if (childQuest.minLevel > GameContext.instance().userInfo.getLevel())
                    continue;
                // Outside tutorial mode every candidate passes; in tutorial mode only tutorial
                // quests pass.
                if (!tutorialMode || childQuest.isTutorial()) {
                    currentQuests.add(childQuest);
                    if (childQuest.isAutoStart()) {
                        startQuest(childQuest, true);
                    } else if (!oldCurrentQuests.contains(childQuest)) {
                        unstartedQuests.add(childQuest);
                    }
                }
            }
        }

        // Root quests are available without any completed parent and pass the same completion,
        // level and tutorial filters.
        for (final Quest rootQuest : Quest.rootQuests()) {
            if (completedQuests.contains(rootQuest))
                continue;
            if (rootQuest.minLevel > GameContext.instance().userInfo.getLevel())
                continue;
            if (!tutorialMode || rootQuest.isTutorial()) {
                currentQuests.add(rootQuest);
                if (rootQuest.isAutoStart()) {
                    startQuest(rootQuest, true);
                } else if (!oldCurrentQuests.contains(rootQuest)) {
                    unstartedQuests.add(rootQuest);
                }
            }
        }
        // postNotificationHelper drops an empty list, so a rebuild with no new quests notifies no
        // one.
        postNotificationWithUnstartedQuests(unstartedQuests);
    }

    /**
     * Collects tasks of the type from current quests that isCompleteTask rejects; tasks of a quest
     * with no progress entry are left out, since they count as complete (see targetForTask).
     */
    private ArrayList<QuestTask> incompleteTasksForType(final QuestTaskType type) {
        final ArrayList<QuestTask> result = new ArrayList<QuestTask>();
        final HashSet<Quest> quests = currentQuests;
        for (final Quest quest : quests) {
            for (final Object obj : quest.tasks.values()) {
                final QuestTask task = (QuestTask)obj;
                if (task.taskType == type && !isCompleteTask(task))
                    result.add(task);
            }
        }
        return result;
    }

    /**
     * Unlike incompleteTasksForType this keeps finished tasks, so count-based updates can lower
     * progress again when the counted things disappear.
     */
    private ArrayList<QuestTask> allTasksForType(final QuestTaskType type) {
        final ArrayList<QuestTask> result = new ArrayList<QuestTask>();
        final HashSet<Quest> quests = currentQuests;
        for (final Quest quest : quests) {
            for (final String key : quest.tasks.keySet()) {
                final QuestTask task = (QuestTask)quest.tasks.get(key);
                if (task.taskType == type)
                    result.add(task);
            }
        }
        return result;
    }

    /**
     * Returns whatever is stored under tracking[taskIndex] in the quest's entry, or null when the
     * entry or the tracking map is absent.
     */
    private Object trackingForTask(final QuestTask task) {
        if (questProgressMap != null) {
            final StormHashMap questObj = questProgressMap.getDictionary(Integer.toString(task.questId));
            if (questObj != null) {
                final StormHashMap trackingObj = questObj.getDictionary("tracking");
                if (trackingObj != null)
                    return trackingObj.get(Integer.toString(task.taskIndex));
            }
        }
        return null;
    }

    /**
     * Starting the quest first creates its progress entry, so the value has somewhere to go; for a
     * completed quest startQuest does nothing and the value is not stored.
     */
    private void setTracking(final Object value, final QuestTask task) {
        startQuest(task.quest(), false);

        final String questIdStr = Integer.toString(task.questId);
        final String taskIndexStr = Integer.toString(task.taskIndex);

        if (questProgressMap != null) {
            final StormHashMap questObj = questProgressMap.getDictionary(questIdStr);
            if (questObj != null) {
                StormHashMap trackingObj = questObj.getDictionary("tracking");
                if (trackingObj == null) {
                    trackingObj = new StormHashMap();
                    questObj.put("tracking", trackingObj);
                }
                trackingObj.put(taskIndexStr, value);
            }
        }
    }

    /**
     * Reads progress[taskIndex] from the quest's entry; returns 0 for a null task or when the
     * entry or progress map is absent.
     */
    public int progressForTask(final QuestTask task) {
        if (task != null && questProgressMap != null) {
            final StormHashMap questObj = questProgressMap.getDictionary(Integer.toString(task.questId));
            if (questObj != null) {
                final StormHashMap progressObj = questObj.getDictionary("progress");
                if (progressObj != null) {
                    return progressObj.getInt(Integer.toString(task.taskIndex));
                }
            }
        }
        return 0;
    }

    /**
     * A nonzero customTargets value overrides task.value. With no progress entry the result is 0,
     * and since progressForTask is then also 0, isCompleteTask counts every task of an unstarted
     * quest as complete.
     */
    public int targetForTask(final QuestTask task) {
        if (task != null && questProgressMap != null) {
            final String questIdStr = Integer.toString(task.questId);
            final String taskIndexStr = Integer.toString(task.taskIndex);

            final StormHashMap questProgress = questProgressMap.getDictionary(questIdStr);
            if (questProgress != null) {
                int result = 0;
                final StormHashMap customTargets = questProgress.getDictionary("customTargets");
                if (customTargets != null) {
                    result = customTargets.getInt(taskIndexStr);
                }
                if (result == 0) {
                    result = task.value;
                }
                return result;
            }
        }
        return 0;
    }

    /**
     * Recomputes neighbor, expansion, inventory and user-info progress from current state, then
     * runs a completion sweep over all current quests.
     */
    public void refreshTasks() {
        haveNeighbors();
        haveExpansion();
        updateHaveItem();
        refreshUserInfo();
        checkForCurrentQuestCompletion();
    }

    /**
     * Chooses when setProgress logs a QuestTask change event: on every write, only when the write
     * leaves the task complete, or never.
     */
    static public enum SendQuestTaskChangeEvent {
        AlwaysSendQT,
        SendQTOnTaskCompletion,
        NeverSendQT
    }

    /**
     * Stores an absolute progress value and returns true only when it was stored. Expired quests
     * and a null map are refused. With startQuestIfNeeded false, a quest with no progress entry is
     * also refused, so state-derived updates never start a quest. After storing, the quest may
     * complete at once, which replaces currentQuests; callers loop over task lists built
     * beforehand, so their loops are unaffected.
     */
    private boolean setProgress(final int progress, final QuestTask task, final boolean startQuestIfNeeded, final SendQuestTaskChangeEvent sendQuestTaskEvent) {
        boolean result = false;
        if (task != null && task.quest() != null && task.quest().isExpired() == false && questProgressMap != null) {
            final String questIdStr = Integer.toString(task.questId);
            final String taskIndexStr = Integer.toString(task.taskIndex);

            StormHashMap questProgress = questProgressMap.getDictionary(questIdStr);

            if (startQuestIfNeeded) {
                startQuest(task.quest(), false);
                // The entry is read again because startQuest may have just created it.
                questProgress = questProgressMap.getDictionary(questIdStr);
            } else {
                if (questProgress == null)
                    return result;
            }
            touchQuest(task.quest());

            StormHashMap progressObj = questProgress.getDictionary("progress");
            if (progressObj == null) {
                progressObj = new StormHashMap();
                questProgress.put("progress", progressObj);
            }
            // The stored value replaces the old one; incrementProgress adds its delta before
            // calling here.
            progressObj.put(taskIndexStr, progress);

            switch (sendQuestTaskEvent) {
            case AlwaysSendQT:
                sendChangeEventForTask(task, progress);
                break;
            case SendQTOnTaskCompletion:
                if (isCompleteTask(task))
                    sendChangeEventForTask(task, progress);
                break;
            case NeverSendQT:
                break;
            }

            // Every recorded write checks for completion, so a quest can finish in the middle of a
            // caller's loop over several tasks.
            tryToCompleteQuest(task.quest());
            result = true;
        }
        return result;
    }

    /**
     * Short form that logs no task change event.
     */
    private boolean setProgress(final int progress, final QuestTask task, final boolean startQuestIfNeeded) {
        return setProgress(progress, task, startQuestIfNeeded, SendQuestTaskChangeEvent.NeverSendQT);
    }

    /**
     * Short form that also starts the quest when needed, as incrementProgress relies on.
     */
    private boolean setProgress(final int progress, final QuestTask task) {
        return setProgress(progress, task, true);
    }

    public boolean isCompletedQuest(final Quest quest) {
        return completedQuests != null && completedQuests.contains(quest);
    }

    /**
     * A task is done when skipped, when stored progress reaches the target (target 5 with progress
     * 5 counts), or when its quest is already completed.
     */
    public boolean isCompleteTask(final QuestTask task) {
        return isSkippedTask(task) || (targetForTask(task) <= progressForTask(task)) || isCompletedQuest(task.quest());
    }

    /**
     * Returns at the first incomplete task; otherwise, for a quest not yet completed, it drops the
     * progress entry, marks the quest completed, adds reward cash, experience and favor, stores
     * and unlocks reward items, logs a QuestCompleted event, notifies observers and rebuilds the
     * current quests.
     */
    private void tryToCompleteQuest(final Quest quest) {
        if (questProgressMap != null) {
            for (final String key : quest.tasks.keySet()) {
                final QuestTask task = (QuestTask)quest.tasks.get(key);
                if (!isCompleteTask(task))
                    return;
            }

            if (!isCompletedQuest(quest)) {
                final String questIdStr = Integer.toString(quest.questId);
                // Once the quest is in completedQuests its tasks still count as complete through
                // isCompletedQuest, so removing the progress record loses nothing.
                questProgressMap.remove(questIdStr);
                completedQuests.add(quest);
                currentQuests.remove(quest);

                final UserInfo userInfo = GameContext.instance().userInfo;
                userInfo.cash += quest.rewardCash;
                userInfo.experience += quest.rewardExperience;
                userInfo.favorAmount += quest.rewardFavorPoints;
                if (quest.rewardItemId != 0) {
                    // A reward item with quantity 0 or less is still stored once.
                    final int quantity = Math.max(1, quest.rewardItemQuantity);
                    BoardManager.instance().storeItem(quest.rewardItemId, quantity);
                }
                if (quest.rewardUnlockItemId != 0) {
                    final Item item = Item.loadById(quest.rewardUnlockItemId);
                    if (item != null && !item.isUnlocked()) {
                        item.forceUnlock();
                    }
                }

                final GameContext ctx = GameContext.instance();
                final ChangeEvent.QuestCompleted changeEvent = new ChangeEvent.QuestCompleted();
                changeEvent.time = ctx.now();
                changeEvent.questId = quest.questId;
                ctx.addChangeEvent(changeEvent);

                final ArrayList<Quest> array = new ArrayList<Quest>();
                array.add(quest);
                postNotificationWithCompletedQuests(array);

                // The rebuild makes the completed quest's children available and may auto-start
                // them.
                updateCurrentQuests();
            }
        }
    }

    /**
     * Adds delta to the stored value, e.g. stored 2 plus 1 stores 3; the quest is started if
     * needed and no task change event is logged.
     */
    private boolean incrementProgress(final int delta, final QuestTask task) {
        final int progress = delta + progressForTask(task);
        return setProgress(progress, task);
    }

    /**
     * Closes an expired quest and the rest of its chain. With buyReward the player must hold at
     * least the chain reward cost in favor; otherwise a dialog appears and nothing at all changes.
     * Unlike tryToCompleteQuest, no reward cash, experience or favor from the quest itself is
     * added.
     */
    public void finishExpiredQuest(Quest quest, boolean buyReward) {
    	if (buyReward) {
        	if (GameContext.instance().userInfo.favorAmount < quest.expiredChainRewardCost()) {
        		DialogManager.instance().showDialog(AppBase.instance().currentActivity(), "dialogInsufficientFP");
                return;
            }
        	GameContext.instance().userInfo.adjustFavorAmount(quest.expiredChainRewardCost());

            // update UserItem.count
            final Item item = Item.loadById(quest.chainRewardItemId());
            if (item != null) {
                final HashMap<String, UserItem> map = GameContext.instance().storedItems();
                // Stored items are keyed by the unrotated item id as a string; an existing entry
                // gains one, otherwise a new entry with count 1 is created.
                int itemId = item.getUnrotatedItemId();
                final UserItem ui = map.get(Integer.toString(itemId));
                if (ui != null) {
                    ui.count += 1;
                    ui.lastStoredTime = GameContext.instance().now();
                } else {
                    final UserItem newItem = new UserItem();
                    newItem.itemId = itemId;
                    newItem.count = 1;
                    newItem.giftName = "";
                    newItem.lastStoredTime = GameContext.instance().now();
                    map.put(Integer.toString(itemId), newItem);
                }
            }
        }

		// The event records whether the reward was bought, and is logged on both paths.
		final GameContext ctx = GameContext.instance();
		final ChangeEvent.FinishExpiredQuest changeEvent = new ChangeEvent.FinishExpiredQuest();
		changeEvent.time = ctx.now();
		changeEvent.questId = quest.questId;
		changeEvent.buyReward = buyReward;
		ctx.addChangeEvent(changeEvent);

        final String questIdStr = Integer.toString(quest.questId);
        questProgressMap.remove(questIdStr);
        completedQuests.add(quest);
        currentQuests.remove(quest);

        if (quest.chainName != null) {
            // Follows the first child of each step whose chainName equals the expired quest's
            // chain and marks it completed without rewards or a QuestCompleted event. Example: A
            // and B are in chain x and B's child C is in chain y; B is closed and the walk stops
            // there.
            boolean childFound = true;
            Quest curQuest = quest;
            while (childFound) {
                childFound = false;
                if (curQuest.childIds != null) {
                    for (final Integer childId : curQuest.childIds) {
                        final Quest childQuest = Quest.loadById(childId);
                        if (childQuest != null && quest.chainName.equals(childQuest.chainName)) {
                            childFound = true;
                            curQuest = childQuest;
                            final String childQuestIdStr = Integer.toString(curQuest.questId);
                            questProgressMap.remove(childQuestIdStr);
                            completedQuests.add(curQuest);
                            currentQuests.remove(curQuest);

                            break;
                        }
                    }
                }
            }
        }

        // Only the quest passed in is reported as expired, not the chain members closed with it.
        final ArrayList<Quest> expiredQuests = new ArrayList<Quest>();
        expiredQuests.add(quest);
        postNotificationWithExpiredQuests(expiredQuests);
        // Rebuilding after the chain is closed makes quests that follow the chain available.
        updateCurrentQuests();
    }

    private void touchQuest(final Quest quest) {
        final String questIdStr = Integer.toString(quest.questId);
        final int time = GameContext.instance().now();
        lastTouchedTimeByQuestId.put(questIdStr, time);
    }

    /**
     * Reads the time stored by touchQuest for the quest's id.
     */
    public int lastTouchedTimeForQuest(final Quest quest) {
        final String questIdStr = Integer.toString(quest.questId);
        return lastTouchedTimeByQuestId.getInt(questIdStr);
    }

    /**
     * A user-info reload redoes start(), then runs completion checks for gift-send, name and
     * account-id tasks; group and stored-item updates recount neighbor and item-have progress.
     */
    @Override
    public void gameDataDidUpdate(final String updatedDataName) {
        if (updatedDataName.equals("userInfo")) {
            start();
            updateGiftQuests();
            updateUserNameQuests();
            updateS8IdQuests();
        } else if (updatedDataName.equals("groupMembers")) {
            haveNeighbors();
        } else if (updatedDataName.equals("storedItems")) {
            updateHaveItem();
        }
    }

    /**
     * Logs the task's new absolute value together with its quest id, task index and the numeric
     * value of its task type.
     */
    private void sendChangeEventForTask(final QuestTask task, final int value) {
        final GameContext ctx = GameContext.instance();
		final ChangeEvent.QuestTask changeEvent = new ChangeEvent.QuestTask();
		changeEvent.time = ctx.now();
		changeEvent.value = value;
        changeEvent.questId  = task.questId;
        changeEvent.taskIndex = task.taskIndex;
        changeEvent.taskType = task.taskType.value();
		ctx.addChangeEvent(changeEvent);
    }

    /**
     * Cost scales with the work still left and rounds up; a skipped or finished task, or one whose
     * skipCost is not positive, costs 0. With delta > 0 and skipCost 10, target 8, progress 5,
     * delta 4: 3/4*10 = 7.5, so 8; with 6 left: 15, capped to 10. Otherwise the share is of the
     * target: target 8, progress 2 gives 7.5, so 8.
     */
    public int skipCostForTask(final QuestTask task) {
        int result = 0;
        if (task.skipCost > 0 && !isCompleteTask(task)) {
            final int progress = progressForTask(task);
            final int target = targetForTask(task);
            double skipCost;
            if (task.delta > 0) {
                double percent = (double) (target - progress) / task.delta;
                skipCost = task.skipCost * percent;
                if (skipCost > task.skipCost)
                    skipCost = task.skipCost;
            } else {
                // A task with target 0 and non-negative progress counts as complete and costs 0
                // before this point, so the division does not see target 0 there.
                double percent = (double) (target - progress) / target;
                skipCost = task.skipCost * percent;
            }
            result = (int)Math.ceil(skipCost);
        }
        return result;
    }

    /**
     * skippedTasks is a list of task indices in the quest's entry; the index is boxed and compared
     * with equals.
     */
    public boolean isSkippedTask(final QuestTask task) {
        if (questProgressMap != null) {
            final StormHashMap questObj = questProgressMap.getDictionary(Integer.toString(task.questId));
            if (questObj != null) {
                final ArrayList<Integer> array = (ArrayList<Integer>)questObj.getArray("skippedTasks");
                if (array != null) {
                    return array.contains(task.taskIndex);
                }
            }
        }
        return false;
    }

    /**
     * Skipping needs a positive cost that the player's favor amount covers.
     */
    public boolean canSkipTask(final QuestTask task) {
        final int skipCost = skipCostForTask(task);
        return skipCost > 0 && skipCost <= GameContext.instance().userInfo.favorAmount && !isCompleteTask(task);
    }

    /**
     * Logs a SkipQuestTask event, adjusts favor by the cost, records the index as skipped,
     * notifies progress and then tries to complete the quest. It performs no affordability check
     * of its own; canSkipTask holds that check.
     */
    public void skipTask(final QuestTask task) {
        // The cost is computed before the index is recorded, since a skipped task costs 0.
        final int skipCost = skipCostForTask(task);

		final ChangeEvent.SkipQuestTask changeEvent = new ChangeEvent.SkipQuestTask();
		changeEvent.time = GameContext.instance().now();
		changeEvent.questId = task.questId;
		changeEvent.taskIndex = task.taskIndex;
		changeEvent.skipCost = skipCost;
		GameContext.instance().addChangeEvent(changeEvent);

        GameContext.instance().userInfo.adjustFavorAmount(skipCost);

        final String questIdStr = Integer.toString(task.questId);
        StormHashMap questObj = questProgressMap.getDictionary(questIdStr);
        // An entry created here has no startTime, so isQuestStarted stays false for it.
        if (questObj == null) {
            questObj = new StormHashMap();
            questProgressMap.put(questIdStr, questObj);
        }
        ArrayList<Integer> array = (ArrayList<Integer>)questObj.getArray("skippedTasks");
        if (array == null) {
            array = new ArrayList<Integer>();
            questObj.put("skippedTasks", array);
        }
        array.add(task.taskIndex);
        touchQuest(task.quest());

        final ArrayList<QuestTask> progressedQuestTasks = new ArrayList<QuestTask>();
        progressedQuestTasks.add(task);
        // The progress notification goes out before completion, so observers hear of the skip even
        // if the quest then finishes.
        postNotificationWithProgressedQuestTasks(progressedQuestTasks);

        tryToCompleteQuest(task.quest());
    }

    /**
     * Carries a name and an info map whose single entry, under that same name, is the list of
     * quests or tasks.
     */
    public static class Notification {
        public final static String PROGRESSED_QUEST_TASKS   = "progressedQuestTasks";
        public final static String UNSTARTED_QUESTS 		= "unstartedQuests";
        public final static String COMPLETED_QUESTS         = "completedQuests";
        public final static String EXPIRED_QUESTS           = "expiredQuests";

        private String name;
        private StormHashMap info;

        public Notification(final String n, final StormHashMap i) {
            name = n;
            info = i;
        }

        public StormHashMap info() {
            return info;
        }

        public String name() {
            return name;
        }
    }

    /**
     * Turning blocking off delivers each queued name's list once, then clears the queue; turning
     * it on only affects later posts.
     */
    public void setBlockNotifications(final boolean block) {
        blockNotifications = block;

        if (!blockNotifications && queuedNotification != null) {
            for (final String name : queuedNotification.keySet()) {
                final ArrayList<?> array = queuedNotification.getArray(name);
                // blockNotifications is already false here, so the helper delivers instead of
                // queueing again.
                postNotificationHelper(name, array);
            }
            queuedNotification = null;
        }
    }

    @SuppressWarnings("unchecked")
    private void postNotificationHelper(final String name, final ArrayList<?> array) {
        if (!array.isEmpty()) {
            if (blockNotifications) {
                if (queuedNotification == null)
                    queuedNotification = new StormHashMap();
                @SuppressWarnings("rawtypes")
				ArrayList queuedArray = queuedNotification.getArray(name);
                if (queuedArray == null) {
                    queuedArray = new ArrayList();
                    queuedNotification.put(name, queuedArray);
                }

                for (final Object item : array) {
                    if (!queuedArray.contains(item)) {
                        queuedArray.add(item);
                    }
                }
            } else {
                final StormHashMap info = new StormHashMap();
                info.put(name, array);

                for (int i = 0; i < observers.size(); i++) {
                    final NotificationObserver observer = observers.get(i);
                    observer.questManagerNotification(new Notification(name, info));
                }
            }
        }
    }

    /**
     * Tasks whose quest completed during the update are dropped, since the completed-quest
     * notification already covers them.
     */
    private void postNotificationWithProgressedQuestTasks(final ArrayList<QuestTask> progressedQuestTasks) {
        final ArrayList<Object> filteredArray = new ArrayList<Object>(progressedQuestTasks.size());
        for (final QuestTask task : progressedQuestTasks) {
            if (!completedQuests.contains(task.quest())) {
                filteredArray.add(task);
            }
        }
        postNotificationHelper(Notification.PROGRESSED_QUEST_TASKS, filteredArray);
    }

    private void postNotificationWithUnstartedQuests(final ArrayList<Quest> unstartedQuests) {
        postNotificationHelper(Notification.UNSTARTED_QUESTS, unstartedQuests);
    }

    private void postNotificationWithCompletedQuests(final ArrayList<Quest> completed) {
        postNotificationHelper(Notification.COMPLETED_QUESTS, completed);
    }

    private void postNotificationWithExpiredQuests(final ArrayList<Quest> expiredQuests) {
        postNotificationHelper(Notification.EXPIRED_QUESTS, expiredQuests);
    }

    /**
     * Started means a nonzero startTime; a completed quest has no entry, so this returns false for
     * it.
     */
    public boolean isQuestStarted(final Quest quest) {
        final int startTime = startTimeForQuest(quest);
        return startTime > 0;
    }

    /**
     * Does nothing for a null or completed quest. It creates the progress entry if missing, and
     * only when startTime is still 0 records the start time, touches the quest, optionally logs a
     * StartQuest event and initialises each task through startTask. Later calls leave an existing
     * start time alone.
     */
    public void startQuest(final Quest quest, final boolean sendChangeEvent) {
        if (questProgressMap != null && quest != null) {
            final boolean isCompleteQuest = completedQuests.contains(quest);
            if (!isCompleteQuest) {
                final String questIdStr = Integer.toString(quest.questId);
                StormHashMap questObj = questProgressMap.getDictionary(questIdStr);
                if (questObj == null) {
                    questObj = new StormHashMap();
                    questProgressMap.put(questIdStr, questObj);
                }

                if (questObj.getInt("startTime") == 0) {
                    final int now = GameContext.instance().now(); 
                	questObj.put("startTime", now);
                    touchQuest(quest);

                    if (sendChangeEvent) {
                		final ChangeEvent.StartQuest changeEvent = new ChangeEvent.StartQuest();
                		changeEvent.time = now;
                		changeEvent.questId = quest.questId;
                		GameContext.instance().addChangeEvent(changeEvent);
                    }
                    if (quest.tasks != null) {
                        for (final String key : quest.tasks.keySet()) {
                            final QuestTask value = (QuestTask)quest.tasks.get(key);
                            startTask(value);
                        }
                    }
                }
            }
        }
    }

    /**
     * Returns the stored start time, or 0 for a null quest or a quest without an entry.
     */
    public int startTimeForQuest(final Quest quest) {
        int result = 0;
        if (quest != null && questProgressMap != null) {
            final String questIdStr = Integer.toString(quest.questId);
            final StormHashMap questObj = questProgressMap.getDictionary(questIdStr);
            if (questObj != null) {
                result = questObj.getInt("startTime");
            }
        }
        return result;
    }

    /**
     * Only NeighborHave tasks with a nonzero delta need setup; their target becomes the neighbor
     * count at start plus delta. Example: groupSize 4 and delta 2 give 3 + 2 = 5.
     */
    private void startTask(final QuestTask task) {
        if (questProgressMap != null && task != null && task.taskType != null) {
            switch (task.taskType) {
            case NeighborHave:
                if (task.delta != 0) {
                    final String questIdStr = Integer.toString(task.questId);
                    final String taskIndexStr = Integer.toString(task.taskIndex);

                    final StormHashMap questProgress = questProgressMap.getDictionary(questIdStr);
                    // startQuest creates the entry before calling here, so questProgress is
                    // present on that path.
                    StormHashMap customTargets = questProgress.getDictionary("customTargets");
                    if (customTargets == null) {
                        customTargets = new StormHashMap();
                        questProgress.put("customTargets", customTargets);
                    }

                    // groupSize minus one is the same count haveNeighbors records as progress, so
                    // the custom target asks for delta more than at start.
                    final int count = GameContext.instance().userInfo.groupSize - 1;
                    final int target = count + task.delta;
                    customTargets.put(taskIndexStr, target);
                }
                break;
            default:
                break;
            }
        }
    }

    @SuppressWarnings("unchecked")
    private ArrayList<QuestTask> incrementTasksOfType(final QuestTaskType type, Item item, final int quantity) {
        final ArrayList<QuestTask> progressedQuestTasks = new ArrayList<QuestTask>();

        if (item != null) {
            item = Item.loadById(item.getUnrotatedItemId());
        }
        final ArrayList<QuestTask> questTasks = incompleteTasksForType(type);
        for (final QuestTask task : questTasks) {
            if (item != null && !task.criteriaMatchesItem(item, false)) 
                continue;
            if (incrementProgress(quantity, task)) {
                progressedQuestTasks.add(task);
            }
        }
        postNotificationWithProgressedQuestTasks(progressedQuestTasks);
        return progressedQuestTasks;
    }

    /**
     * Reaching a level can lift minLevel limits, so the current set is rebuilt.
     */
    public void levelUp() {
        updateCurrentQuests();
    }

    /**
     * Leaving the tutorial can lift the tutorial-only filter, so the current set is rebuilt.
     */
    public void tutorialEnded() {
        updateCurrentQuests();
    }

    public void requestRefreshingCurrentQuests() {
        updateCurrentQuests();
    }

    public void updateCitizenAtLevel(final int level, final Item item) {
    }

    public void completeEvolution(final Item item, final int newLevel) {
    }

    /**
     * Counts the gain for ItemGain tasks, recounts ItemHave tasks from inventory, then refreshes
     * stats.
     */
    public void gainItem(final Item item, final int quantity) {
        incrementTasksOfType(QuestTaskType.ItemGain, item, quantity);
        haveItem(item);

        refreshStats();
    }

    /**
     * Losses lower no gain progress; only the owned-item counts and stats are recounted.
     */
    public void loseItem(final Item item, final int quantity) {
        haveItem(item);

        refreshStats();
    }

    /**
     * Home board only. Each ItemHave task that the item matches gets progress equal to the total
     * owned, on and off the board, of every item id its criteria accept. Example: accepted ids 10
     * and 11 with counts {10:2, 11:1, 12:5} sum to 3; a stored value of 1 becomes 3 and is
     * reported. A drop in count is stored but not reported.
     */
    public void haveItem(final Item item) {
        if (!GameContext.instance().isCurrentBoardHome())
            return;

        final ArrayList<QuestTask> progressedQuestTasks = new ArrayList<QuestTask>();

        final Item homeItem = Item.loadById(item.getUnrotatedItemId());
        final ArrayList<QuestTask> tasks = allTasksForType(QuestTaskType.ItemHave);
        if (!tasks.isEmpty()) {
            final HashMap<Integer, Integer> countMap = BoardManager.instance().onAndOffBoardItemCounts();
            for (final QuestTask task : tasks) {
                if (task.criteriaMatchesItem(homeItem, true)) {
                    final int progress = progressForTask(task);
                    int sum = 0;
                    for (final Integer itemId : countMap.keySet()) {
                        final Item ourItem = Item.loadById(itemId);
                        if (task.criteriaMatchesItem(ourItem, true)) {
                            final Integer countVal = countMap.get(itemId);
                            sum += countVal;
                        }
                    }

                    // Unchanged sums are skipped, and setProgress refuses quests without an entry,
                    // so unstarted quests are not started here.
                    if ((sum != progress) && setProgress(sum, task, false)) {
                        if ((sum > progress) && !progressedQuestTasks.contains(task)) {
                            progressedQuestTasks.add(task);
                        }
                    }
                }
            }
            postNotificationWithProgressedQuestTasks(progressedQuestTasks);
        }
    }

    /**
     * Iterates a copy because a completion removes the quest from currentQuests and then replaces
     * the set; quests whose isNew() or isExpired() is true are skipped.
     */
    private void checkForCurrentQuestCompletion() {
        for (final Quest quest : new HashSet<Quest>(currentQuests)) {
            if (!quest.isNew() && !quest.isExpired())
                tryToCompleteQuest(quest);
        }
    }

    /**
     * Home board only. Recounts every ItemHave and GiftReceive task from the full inventory, as
     * haveItem does but not limited to one item, then marks single-item breeding tasks done. A
     * task change event is logged only when a write leaves the task complete, and a single
     * notification lists the tasks whose count rose.
     */
    public void updateHaveItem() {
        if (!GameContext.instance().isCurrentBoardHome())
            return;

        final ArrayList<QuestTask> tasks = allTasksForType(QuestTaskType.ItemHave);
        final ArrayList<QuestTask> giftTasks = allTasksForType(QuestTaskType.GiftReceive);
        // GiftReceive progress is thus reset to the owned count, replacing increments made by
        // receiveItem.
        tasks.addAll(giftTasks);

        if (!tasks.isEmpty()) {
            final HashMap<Integer, Integer> countMap = BoardManager.instance().onAndOffBoardItemCounts();
            final ArrayList<QuestTask> progressedQuestTasks = new ArrayList<QuestTask>();

            for (final QuestTask task : tasks) {
                final int progress = progressForTask(task);
                int sum = 0;
                for (final Integer itemId : countMap.keySet()) {
                    final Item ourItem = Item.loadById(itemId);
                    if (task.criteriaMatchesItem(ourItem, true)) {
                        final Integer countVal = countMap.get(itemId);
                        sum += countVal;
                    }
                }

                if ((sum != progress) && setProgress(sum, task, false, SendQuestTaskChangeEvent.SendQTOnTaskCompletion)) {
                    if ((sum > progress) && !progressedQuestTasks.contains(task)) {
                        progressedQuestTasks.add(task);
                    }
                }
            }

            // breeding tasks count as done once at least four of the target animal are owned
            final ArrayList<QuestTask> breedTasks = new ArrayList<QuestTask>();
            breedTasks.addAll(incompleteTasksForType(QuestTaskType.AnimalBreedStart));
            breedTasks.addAll(incompleteTasksForType(QuestTaskType.AnimalBreedFinish));
            breedTasks.addAll(incompleteTasksForType(QuestTaskType.AnimalCrossbreedStart));
            breedTasks.addAll(incompleteTasksForType(QuestTaskType.AnimalCrossbreedFinish));
            for (final QuestTask task : breedTasks) {
                // Only tasks with exactly one criterion and a positive itemId qualify; progress is
                // set to the task's target, which makes it complete.
                if (task.criteria != null && task.criteria.size() == 1) {
                    final StormHashMap criteria = task.criteria.get(0);
                    final int itemId = criteria.getInt("itemId");
                    if (itemId > 0) {
                    	final Integer countVal = countMap.get(itemId);
                    	if (countVal != null && countVal.intValue() >= 4) {
                    		final int progress = targetForTask(task);
                    		if (setProgress(progress, task, false, SendQuestTaskChangeEvent.SendQTOnTaskCompletion)) {
                    			progressedQuestTasks.add(task);
                    		}
                    	}
                    }
                }
            }

            postNotificationWithProgressedQuestTasks(progressedQuestTasks);
        }
    }

    /**
     * Runs completion checks for quests that own tasks of the type. Quests without a progress
     * entry are skipped, because with target 0 all their tasks would count as complete.
     */
    public void tryToCompleteQuestsOfType(final QuestTaskType type) {
        final ArrayList<QuestTask> tasks = allTasksForType(type);
        if (!tasks.isEmpty()) {
            for (final QuestTask task : tasks) {
                if (task.quest() != null && !task.quest().isExpired()) {
                    final String questIdStr = Integer.toString(task.questId);
                    final StormHashMap questObj = questProgressMap.getDictionary(questIdStr);
                    if (questObj != null) {
                        tryToCompleteQuest(task.quest());
                    }
                }
            }
        }
    }

    /**
     * Used after user info reloads, when sent gifts may already satisfy these quests.
     */
    public void updateGiftQuests() {
        tryToCompleteQuestsOfType(QuestTaskType.GiftSend);
    }

    public void updateUserNameQuests() {
        tryToCompleteQuestsOfType(QuestTaskType.UserHaveName);
    }

    public void updateS8IdQuests() {
        tryToCompleteQuestsOfType(QuestTaskType.UserHaveS8Id);
    }

    /**
     * Placing, upgrading and contract actions each count one for tasks of their type that match
     * the item.
     */
    public void placeItem(final Item item) {
        incrementTasksOfType(QuestTaskType.ItemPlace, item, 1);
    }

    public void upgradeItem(final Item item) {
        incrementTasksOfType(QuestTaskType.ItemUpgrade, item, 1);
    }

    public void startContract(final Item item) {
        incrementTasksOfType(QuestTaskType.ContractStart, item, 1);
    }

    public void harvestContract(final Item item) {
        incrementTasksOfType(QuestTaskType.ContractHarvest, item, 1);
    }

    /**
     * A null profile counts nothing; a neighbor's profile counts for both WaterNeighbor and Water
     * tasks, any other only for Water.
     */
    public void waterItem(final Item item, final ProfileInfo profile) {
        if (profile != null) {
            if (GameContext.instance().userInfo.isNeighborProfile(profile)) {
                waterNeighborItem(item);
            }
            waterItem(item);
        }
    }

    public void waterNeighborItem(final Item item) {
        incrementTasksOfType(QuestTaskType.WaterNeighbor, item, 1);
    }

    public void waterItem(final Item item) {
        incrementTasksOfType(QuestTaskType.Water, item, 1);
    }

    /**
     * Counts sendCount, not one, so sending several copies advances the task by that many.
     */
    public void sendItem(final Item item, final int sendCount) {
        if (item != null) {
            incrementTasksOfType(QuestTaskType.GiftSend, item, sendCount);
        }
    }

    public void receiveItem(final Item item) {
        if (item != null) {
            incrementTasksOfType(QuestTaskType.GiftReceive, item, 1);
        }
    }

    public void requestItem(final Item item) {
        if (item != null) {
            incrementTasksOfType(QuestTaskType.GiftRequest, item, 1);
        }
    }

    public void fertilizeItem(final Item item) {
        if (item != null) {
            incrementTasksOfType(QuestTaskType.Fertilize, item, 1);
        }
    }

    /**
     * Quantity is the cash amount, so SpendItems tasks accumulate cash spent on matching items.
     */
    public void spendCash(final int cash, final Item item) {
        if (item != null) {
            incrementTasksOfType(QuestTaskType.SpendItems, item, cash);
        }
    }

    public void changeAvatarItem(final Item item) {
        if (item != null) {
            incrementTasksOfType(QuestTaskType.AvatarChange, item, 1);
        }
    }

    public void feedAnimal(final Item item) {
    }

    public void clearFoliage(final Item item) {
    }

    /**
     * Pays cash directly into one task. The stored progress becomes this payment, not the old
     * value plus it, and a change event is always logged. Cash is deducted only after progress is
     * stored, by which time a completed quest may already have added its reward cash. If the
     * player lacks the cash, a dialog shows the shortfall and nothing is stored.
     */
    public void spendCash(final int cash, final int questId, final int taskIndex) {
        if (GameContext.instance().userInfo.cash >= cash) {
            final Quest quest = Quest.loadById(questId);
            if (quest != null) {
                final QuestTask task = quest.taskAtIndex(taskIndex);
                if (task != null) {
                    if (setProgress(cash, task, true, SendQuestTaskChangeEvent.AlwaysSendQT)) {
                        // Cached quantity changes are flushed first when the payment exceeds the
                        // player's cash minus the board manager's cached cash delta.
                        if (cash > GameContext.instance().userInfo.cash - BoardManager.instance().cachedCashDelta()) {
                            BoardManager.instance().flushCachedQuantityChanges();
                        }
                        GameContext.instance().userInfo.cash -= cash;

                        final ArrayList<QuestTask> progressedQuestTasks = new ArrayList<QuestTask>();
                        progressedQuestTasks.add(task);
                        postNotificationWithProgressedQuestTasks(progressedQuestTasks);
                    }
                }
            }
        } else {
            final int cashNeeded = (int)(cash - GameContext.instance().userInfo.cash);
            DialogManager.instance().showInsufficientCashDialogWithCashNeeded(AppBase.instance().currentActivity(), cashNeeded);
        }
    }

    public void updateBoardRating(final List<Float> ratings) {
    }

    /**
     * Sets each incomplete NeighborHave task of a started quest to groupSize minus one, logging a
     * change event on each write; e.g. groupSize 6 records 5. Only increases are reported.
     */
    public void haveNeighbors() {
        final ArrayList<QuestTask> progressedQuestTasks = new ArrayList<QuestTask>();

        final int memberCount = GameContext.instance().userInfo.groupSize - 1;
        final ArrayList<QuestTask> tasks = incompleteTasksForType(QuestTaskType.NeighborHave);
        if (tasks != null) {
            for (final QuestTask task : tasks) {
                final int progress = progressForTask(task);
                if ((memberCount != progress) && setProgress(memberCount, task, false, SendQuestTaskChangeEvent.AlwaysSendQT)) {
                    if (memberCount > progress && !progressedQuestTasks.contains(task)) {
                        progressedQuestTasks.add(task);
                    }
                }
            }

            postNotificationWithProgressedQuestTasks(progressedQuestTasks);
        }
    }

    /**
     * Neighbor profiles count as neighbor visits by profile id; any other profile counts as a
     * community visit.
     */
    public void visitProfile(final ProfileInfo profile) {
        if (GameContext.instance().userInfo.isNeighborProfile(profile)) {
            visitNeighbor(profile.profileId);
        } else {
            visitCommunity();
        }
    }

    public void visitCommunity() {
        incrementTasksOfType(QuestTaskType.VisitCommunity, null, 1);
    }

    /**
     * Each distinct neighbor counts once per task. Only the part of the id before the first "/" is
     * kept, and visited ids are stored in the task's tracking string joined by ";". Example: empty
     * tracking becomes ";abc", then a visit to xyz gives ";abc;xyz", and a second visit to abc
     * adds nothing.
     */
    public void visitNeighbor(final String profileIdLong) {
        if (profileIdLong != null) {
            final String profileId = profileIdLong.split("/")[0];
            final ArrayList<QuestTask> progressedQuestTasks = new ArrayList<QuestTask>();
            final ArrayList<QuestTask> tasks = incompleteTasksForType(QuestTaskType.VisitNeighbor);
            for (final QuestTask task : tasks) {
                String tracking = (String)trackingForTask(task);
                if (tracking == null)
                   	tracking = "";
                final String[] trackingArray = tracking.split(";");
                final List<String> trackingList = Arrays.asList(trackingArray);
                if (!trackingList.contains(profileId)) {
                    tracking += ";" + profileId;
                    // Tracking is stored before the increment; both start the quest if it has no
                    // entry.
                    setTracking(tracking, task);
                    if (incrementProgress(1, task)) {
                        if (!progressedQuestTasks.contains(task)) {
                            progressedQuestTasks.add(task);
                        }
                    }
                }
            }
            postNotificationWithProgressedQuestTasks(progressedQuestTasks);
        }
    }

    /**
     * Sets progress 1 on incomplete account-id tasks when an account name is present and on name
     * tasks when a name is present; UserFbConnect tasks get 1 unconditionally. Only quests with a
     * progress entry are written, and stats are refreshed afterwards.
     */
    public void refreshUserInfo() {
        final ArrayList<QuestTask> progressedQuestTasks = new ArrayList<QuestTask>();

        boolean condition;
        final UserInfo userInfo = GameContext.instance().userInfo;
        condition = (userInfo.accountName != null && userInfo.accountName.length() > 0);
        if (condition) {
            final ArrayList<QuestTask> userHaveS8IdTasks = incompleteTasksForType(QuestTaskType.UserHaveS8Id);
            for (final QuestTask task : userHaveS8IdTasks) {
                if (setProgress(1, task, false, SendQuestTaskChangeEvent.AlwaysSendQT)) {
                    progressedQuestTasks.add(task);
                }
            }
        }

        condition = (userInfo.name != null && userInfo.name.length() > 0);
        if (condition) {
            final ArrayList<QuestTask> userHaveNameTasks = incompleteTasksForType(QuestTaskType.UserHaveName);
            for (final QuestTask task : userHaveNameTasks) {
                if (setProgress(1, task, false, SendQuestTaskChangeEvent.AlwaysSendQT)) {
                    progressedQuestTasks.add(task);
                }
            }
        }

        condition = true;
        if (condition) {
            final ArrayList<QuestTask> userFbConnect = incompleteTasksForType(QuestTaskType.UserFbConnect);
            for (final QuestTask task : userFbConnect) {
                if (setProgress(1, task, false, SendQuestTaskChangeEvent.AlwaysSendQT)) {
                    progressedQuestTasks.add(task);
                }
            }
        }

        postNotificationWithProgressedQuestTasks(progressedQuestTasks);

        refreshStats();
    }

    /**
     * Copies the assistant's current offense and defense values into StatOffense and StatDefense
     * tasks as absolute progress; only increases are reported.
     */
    private void refreshStats() {
        final ArrayList<QuestTask> progressedQuestTasks = new ArrayList<QuestTask>();

        if (assistant != null) {
            final int offense = assistant.userStatOffense();
            final ArrayList<QuestTask> userOffenseTasks = incompleteTasksForType(QuestTaskType.StatOffense);
            for (final QuestTask task : userOffenseTasks) {
                final int oldOffense = progressForTask(task);
                if (setProgress(offense, task, false, SendQuestTaskChangeEvent.AlwaysSendQT)) {
                    if (offense > oldOffense) {
                        progressedQuestTasks.add(task);
                    }
                }
            }

            final int defense = assistant.userStatDefense();
            final ArrayList<QuestTask> userDefenseTasks = incompleteTasksForType(QuestTaskType.StatDefense);
            for (final QuestTask task : userDefenseTasks) {
                final int oldDefense = progressForTask(task);
                if (setProgress(defense, task, false, SendQuestTaskChangeEvent.AlwaysSendQT)) {
                    if (defense > oldDefense) {
                        progressedQuestTasks.add(task);
                    }
                }
            }
        }
        postNotificationWithProgressedQuestTasks(progressedQuestTasks);
    }

    public void startCrossbreeding(final Item childItem) {
        if (childItem != null) {
            incrementTasksOfType(QuestTaskType.AnimalCrossbreedStart, childItem, 1);
        }
    }

    /**
     * Finishing counts both as crossbreed progress and as gaining the child item.
     */
    public void finishCrossbreeding(final Item childItem) {
        if (childItem != null) {
            incrementTasksOfType(QuestTaskType.AnimalCrossbreedFinish, childItem, 1);
            gainItem(childItem, 1);
        }
    }

    public void startBreeding(final Item childItem) {
        if (childItem != null) {
            incrementTasksOfType(QuestTaskType.AnimalBreedStart, childItem, 1);
        }
    }

    /**
     * Finishing counts both as breeding progress and as gaining the child item.
     */
    public void finishBreeding(final Item childItem) {
        if (childItem != null) {
            incrementTasksOfType(QuestTaskType.AnimalBreedFinish, childItem, 1);
            gainItem(childItem, 1);
        }
    }

    /**
     * Adds quantity to incomplete tasks of the type whose criteria accept the mission id.
     */
    public void incrementTasksOfType(final QuestTaskType type, final int missionId, final int quantity) {
        final ArrayList<QuestTask> progressedQuestTasks = new ArrayList<QuestTask>();

        final ArrayList<QuestTask> tasks = incompleteTasksForType(type);
        for (final QuestTask task : tasks) {
            if (task.criteriaMatchesMissionId(missionId)) {
                if (incrementProgress(quantity, task)) {
                    progressedQuestTasks.add(task);
                }
            }
        }
        postNotificationWithProgressedQuestTasks(progressedQuestTasks);
    }

    public void startMission(final int missionId) {
        incrementTasksOfType(QuestTaskType.MissionStart, missionId, 1);
    }

    public void finishMission(final int missionId) {
        incrementTasksOfType(QuestTaskType.MissionFinish, missionId, 1);
    }

    /**
     * A task counts one when the given level is at least the player's level plus the task's delta.
     * Example: player level 10 and delta -2 count any level of 8 or more.
     */
    public void incrementTasksOfType(final QuestTaskType type, final int level) {
        final ArrayList<QuestTask> progressedQuestTasks = new ArrayList<QuestTask>();
        final int myLevel = GameContext.instance().userInfo.getLevel();
        final ArrayList<QuestTask> tasks = incompleteTasksForType(type);
        for (final QuestTask task : tasks) {
            final int taskLevel = myLevel + task.delta;
            if (level >= taskLevel) {
                if (incrementProgress(1, task)) {
                    progressedQuestTasks.add(task);
                }
            }
        }
        postNotificationWithProgressedQuestTasks(progressedQuestTasks);
    }

    public void fightVictory(final int level) {
        incrementTasksOfType(QuestTaskType.FightVictory, level);
    }

    public void fightRob(final int level) {
        incrementTasksOfType(QuestTaskType.FightRob, level);
    }

    /**
     * Home board only. For each Expand task the first criterion names an item; when that item's
     * rewardType is 1, the board's width and height must reach rewardValue and rewardValue2, and
     * then progress 1 is stored with a change event.
     */
    public void haveExpansion() {
        if (!GameContext.instance().isCurrentBoardHome())
            return;

        final ArrayList<QuestTask> progressedQuestTasks = new ArrayList<QuestTask>();
        final Board board = GameContext.instance().board;
        final int width = board.width;
        final int height = board.height;
        final ArrayList<QuestTask> tasks = incompleteTasksForType(QuestTaskType.Expand);
        for (final QuestTask task : tasks) {
            final int itemId = task.criteria.get(0).getInt("itemId");
            final Item item = Item.loadById(itemId);
            if (item != null && item.rewardType == 1) {
                final int targetWidth = item.rewardValue;
                final int targetHeight = item.rewardValue2;
                if (width >= targetWidth && height >= targetHeight) {
                    if (setProgress(1, task, false, SendQuestTaskChangeEvent.AlwaysSendQT)) {
                        progressedQuestTasks.add(task);
                    }
                }
            }
        }

        postNotificationWithProgressedQuestTasks(progressedQuestTasks);
    }

    /**
     * Filters the current set by custom type and returns a new set, so callers may change it
     * freely.
     */
    public HashSet<Quest> currentQuestsWithCustomType(final Quest.CustomType type) {
        final HashSet<Quest> result = new HashSet<Quest>();
        for (final Quest quest : currentQuests) {
            if (quest.customType == type)
                result.add(quest);
        }
        return result;
    }

    /**
     * Same filter over completed quests.
     */
    public HashSet<Quest> completedQuestsWithCustomType(final Quest.CustomType type) {
        final HashSet<Quest> result = new HashSet<Quest>();
        for (final Quest quest : completedQuests) {
            if (quest.customType == type)
                result.add(quest);
        }
        return result;
    }

    /**
     * Supplies the stat values refreshStats copies into stat tasks.
     */
    public static interface QuestManagerAssistant {
        public int userStatOffense();
        public int userStatDefense();
    }

    /**
     * Receives each delivered notification; with blocking on, delivery waits until
     * setBlockNotifications(false).
     */
    public static interface NotificationObserver {
        public void questManagerNotification(final Notification n);
    }

}
