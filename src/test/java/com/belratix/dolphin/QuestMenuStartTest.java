/*
 * Launches the app and checks that its first server call is login and that the menu holds one
 * QuestMenuRowView per current quest, nine for the loaded data.
 */
package com.belratix.dolphin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.widget.LinearLayout;

import com.belratix.AppTest;
import com.belratix.app.R;
import com.belratix.dolphin.view.QuestMenuRowView;

import org.junit.Test;

/** The app starts from its launcher, logs in and shows a row per current quest. */
public class QuestMenuStartTest extends AppTest {

    @Test
    public void startsAndShowsARowPerCurrentQuest() {
        launch();
        // The server records requests in arrival order, so index 0 is the first call the app made.
        assertEquals("login", server.requests.get(0).get("method"));
        LinearLayout rows = menu.findViewById(R.id.quest_rows);
        assertEquals(9, quests().currentQuestCount());
        assertEquals(9, rows.getChildCount());
        for (int i = 0; i < rows.getChildCount(); i++) {
            assertTrue(rows.getChildAt(i) instanceof QuestMenuRowView);
        }
    }
}
