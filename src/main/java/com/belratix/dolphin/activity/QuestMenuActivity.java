/*
 * The quest list screen. On creation it observes the quest engine and calls "login"; a successful
 * login unblocks notifications and fills the list. Refreshes run after login, on each engine
 * notification and on resume. Each one rebuilds one row per current quest, sorted by questId, and
 * stamps quests touched since the last pause.
 */
package com.belratix.dolphin.activity;

import android.os.Bundle;
import android.widget.LinearLayout;

import com.belratix.app.R;
import com.belratix.app.model.GameContext;
import com.belratix.base.StormApiBase;
import com.belratix.base.StormApiRequestDelegate;
import com.belratix.base.StormHashMap;
import com.belratix.dolphin.model.Quest;
import com.belratix.dolphin.model.QuestManager;
import com.belratix.dolphin.view.QuestMenuRowView;

import java.util.ArrayList;
import java.util.Comparator;

/**
 * The launcher: logs in, then lists a row per current quest and refreshes them on the quest
 * engine's notifications.
 */
public class QuestMenuActivity extends S8Activity implements QuestManager.NotificationObserver, StormApiRequestDelegate {
    private LinearLayout rows;
    /** When the player last left the menu; quests touched since then show the progress stamp. */
    private int lastShownTime;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.quest_menu_activity);
        rows = (LinearLayout) findViewById(R.id.quest_rows);
        QuestManager.instance().addObserver(this);
        // Null parameters; the reply comes back to apiCalledWithResult below, on the main thread.
        StormApiBase.instance().asyncCallMethod("login", null, this);
    }

    public void apiCalledWithResult(StormHashMap callResult) {
        // Both checks must hold. A failed call, or a reply without "success" true, leaves
        // notifications blocked and the list as it was.
        if (StormApiBase.callSucceeded(callResult) && callResult.getBoolean("success")) {
            QuestManager.instance().setBlockNotifications(false);
            refreshRows();
        }
    }

    public void questManagerNotification(QuestManager.Notification n) {
        refreshRows();
    }

    @Override
    protected void onResume() {
        super.onResume();
        refreshRows();
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Recorded on pause, so rows for quests touched while away get the stamp on the next
        // refresh. For example, pausing at 5000 stamps a quest touched at 5100.
        lastShownTime = GameContext.instance().now();
    }

    @Override
    protected void onDestroy() {
        // Stops the engine from calling refreshRows on a destroyed activity.
        QuestManager.instance().removeObserver(this);
        rows.removeAllViews();
        super.onDestroy();
    }

    private void refreshRows() {
        rows.removeAllViews();
        // Until login fills userInfo there is nothing to list, so the menu stays empty.
        if (GameContext.instance().userInfo == null) {
            return;
        }
        QuestManager questManager = QuestManager.instance();
        ArrayList<Quest> quests = new ArrayList<Quest>();
        for (Quest quest : questManager.currentQuests()) {
            quests.add(quest);
        }
        quests.sort(Comparator.comparingInt(quest -> quest.questId));
        for (Quest quest : quests) {
            QuestMenuRowView row = new QuestMenuRowView(this);
            // lastShownTime starts at 0, so before the first pause any quest with a touch time
            // above 0 is stamped.
            row.setQuest(quest, questManager.lastTouchedTimeForQuest(quest) > lastShownTime);
            rows.addView(row);
        }
    }
}
