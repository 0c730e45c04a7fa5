/*
 * Builds and shows the dialog for one quest, titled with the quest's title, and picks its buttons
 * by whether the quest has expired. An expired quest gets two buttons that both call
 * QuestManager.finishExpiredQuest and differ only in the buy flag. Any other quest shows its intro
 * text with one button that starts it through QuestManager.startQuest.
 */
package com.belratix.dolphin.view;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;

import com.belratix.app.R;
import com.belratix.dolphin.model.Quest;
import com.belratix.dolphin.model.QuestManager;

/**
 * The dialog of a quest row: a new quest's intro with a button that starts it, or, for an
 * expired quest, the offer to buy its chain reward with favor points or to finish without it.
 */
public class QuestAlertDialogView {
    private final Context context;
    private final Quest quest;

    public QuestAlertDialogView(Context context, Quest quest) {
        this.context = context;
        this.quest = quest;
    }

    public void display() {
        AlertDialog.Builder builder = new AlertDialog.Builder(context).setTitle(quest.title);
        if (quest.isExpired()) {
            // The cost in the message comes from quest.expiredChainRewardCost(); whether the
            // player can pay is decided inside finishExpiredQuest, which the quest tests show
            // answering with a "not enough favor points" dialog.
            builder.setMessage(context.getString(R.string.quest_buy_chain_reward, quest.expiredChainRewardCost()))
                    .setPositiveButton(R.string.quest_buy, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            QuestManager.instance().finishExpiredQuest(quest, true);
                        }
                    })
                    .setNegativeButton(R.string.quest_finish, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            // Passing false completes the quest without buying the chain reward;
                            // the recorded FinishExpiredQuest event then carries buyReward false.
                            QuestManager.instance().finishExpiredQuest(quest, false);
                        }
                    });
        } else {
            builder.setMessage(quest.introView)
                    .setPositiveButton(R.string.quest_start, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            QuestManager.instance().startQuest(quest, true);
                        }
                    });
        }
        // Each call builds a new dialog and keeps no reference to it, so calling display() twice
        // shows two dialogs.
        builder.show();
    }
}
