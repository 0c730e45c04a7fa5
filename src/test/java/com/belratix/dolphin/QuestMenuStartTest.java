package com.belratix.dolphin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.belratix.AppTest;
import com.belratix.app.R;
import com.belratix.dolphin.view.QuestMenuRowView;

import org.junit.Test;

/** S1: the app starts from its launcher, logs in and shows a row per current quest. */
public class QuestMenuStartTest extends AppTest {

    @Test
    public void startsAndShowsARowPerCurrentQuest() {
        launch();
        LinearLayout rows = menu.findViewById(R.id.quest_rows);
        assertEquals(quests().currentQuestCount(), rows.getChildCount());
        assertEquals(9, rows.getChildCount());
        StringBuilder titles = new StringBuilder();
        for (int i = 0; i < rows.getChildCount(); i++) {
            assertTrue(rows.getChildAt(i) instanceof QuestMenuRowView);
        }
        assertTrue(server.requests.get(0).get("method").equals("login"));
    }
}
