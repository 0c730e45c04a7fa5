/*
 * Shows one quest handed over through the page pool: the opener sets quest on the pooled object.
 * onCreate reads it, starts the quest, then lists each task with its progress and target.
 */
package com.belratix.dolphin.activity;

import android.os.Bundle;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.belratix.app.R;
import com.belratix.dolphin.model.Quest;
import com.belratix.dolphin.model.QuestManager;
import com.belratix.dolphin.model.QuestTask;

/**
 * One quest: its title and each task's progress against its target. Opening it starts the quest.
 */
public class QuestPartActivity extends S8Activity {
    public Quest quest;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // instance() removes the pooled object, so the handed-over quest is read once. With
        // nothing pooled, a fresh object with a null quest is made and the page closes.
        quest = instance(QuestPartActivity.class).quest;
        if (quest == null) {
            finish();
            return;
        }
        setContentView(R.layout.quest_part_activity);
        ((TextView) findViewById(R.id.quest_title)).setText(quest.title);
        LinearLayout tasks = (LinearLayout) findViewById(R.id.quest_tasks);
        QuestManager questManager = QuestManager.instance();
        // The quest is started before the rows are built, so the progress shown is read after the
        // start.
        questManager.startQuest(quest, true);
        // Indexes run from 0 to size-1, matching the string keys that Quest's constructor stores.
        for (int i = 0; i < quest.tasks.size(); i++) {
            QuestTask task = quest.taskAtIndex(i);
            TextView row = new TextView(this);
            row.setText(getString(R.string.quest_task_progress, task.taskType.name(),
                    questManager.progressForTask(task), questManager.targetForTask(task)));
            tasks.addView(row);
        }
    }
}
