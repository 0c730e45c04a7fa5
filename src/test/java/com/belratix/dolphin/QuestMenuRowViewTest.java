/*
 * Tests the quest menu's rows as they appear in the menu that launch() opens, using the menu,
 * controller, context(), quests() and waitFor members inherited from AppTest. The row helper finds
 * a quest's row by its shown title, and the other helpers read a label's text, check visibility,
 * press a dialog button and tap the button beside a label. The tests cover the layout and reward
 * images for each quest state, the countdown's units and its switch to expired, what tapping a row
 * opens, and what the finish button does. They depend on the quest ids, titles and values of the
 * data the launched app loads.
 */
package com.belratix.dolphin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.belratix.AppTest;
import com.belratix.app.R;
import com.belratix.app.controllers.helpers.TutorialParser;
import com.belratix.app.model.Item;
import com.belratix.dolphin.activity.QuestPartActivity;
import com.belratix.dolphin.model.ChangeEvent;
import com.belratix.dolphin.model.Quest;
import com.belratix.dolphin.view.QuestMenuRowView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;

/** The quest menu's rows, as the launched menu shows them. */
public class QuestMenuRowViewTest extends AppTest {
    /**
     * There is one label per row layout: timed, unstarted, chained and expired. row() tries all
     * four because the label a row shows depends on its quest's state.
     */
    private static final int[] NAME_LABELS = {R.id.timed_quest_name_label, R.id.unstarted_quest_name_label,
            R.id.chained_quest_name_label, R.id.expired_quest_name_label};

    /** The menu's row that shows this quest. */
    private QuestMenuRowView row(int questId) {
        LinearLayout rows = menu.findViewById(R.id.quest_rows);
        for (int i = 0; i < rows.getChildCount(); i++) {
            for (int label : NAME_LABELS) {
                TextView name = rows.getChildAt(i).findViewById(label);
                // A label counts only if it is shown, so a hidden label from another layout cannot
                // match. If two rows have the same title, the first row in child order wins.
                if (name != null && name.isShown() && name.getText().toString().equals(Quest.loadById(questId).title)) {
                    return (QuestMenuRowView) rows.getChildAt(i);
                }
            }
        }
        // Failing with the id makes a missing row show up as a test failure rather than a null
        // dereference later.
        throw new AssertionError("no row for quest " + questId);
    }

    private static String text(View row, int id) {
        return ((TextView) row.findViewById(id)).getText().toString();
    }

    /** Visible, and so is each layout of the row around it. */
    private static boolean shown(View row, int id) {
        // The walk goes from the view up its parents and stops at row, so the row's own visibility
        // and whether it is attached are not checked, unlike View.isShown. A GONE or INVISIBLE
        // layout between the view and the row gives false.
        for (View view = row.findViewById(id); view != row; view = (View) view.getParent()) {
            if (view.getVisibility() != View.VISIBLE) {
                return false;
            }
        }
        return true;
    }

    private static void click(AlertDialog dialog, int button) {
        dialog.getButton(button).performClick();
        // Runs the tasks queued on the main looper, so whatever the click posted has happened
        // before the test checks.
        ShadowLooper.idleMainLooper();
    }

    private static void tapButton(View row, int layoutChildId) {
        // The button has no id of its own here, so it is found as the first Button among the
        // label's siblings.
        ViewGroup layout = (ViewGroup) row.findViewById(layoutChildId).getParent();
        for (int i = 0; i < layout.getChildCount(); i++) {
            if (layout.getChildAt(i) instanceof Button) {
                layout.getChildAt(i).performClick();
                return;
            }
        }
        throw new AssertionError("no button");
    }

    @Test
    public void eachQuestShowsInTheLayoutForItsState() {
        launch();
        QuestMenuRowView orchard = row(2);
        assertEquals("+100", text(orchard, R.id.timed_quest_cash_label));
        // getCreatedFromResId gives the drawable resource the image was loaded from, so the test
        // can tell coins from gems.
        assertEquals(R.drawable.coins_small, shadowOf(((ImageView) orchard.findViewById(R.id.timed_quest_cash_image_view)).getDrawable()).getCreatedFromResId());
        assertEquals("+20", text(orchard, R.id.timed_quest_xp_label));

        QuestMenuRowView friends = row(3);
        assertEquals("+5", text(friends, R.id.timed_quest_cash_label));
        // The same cash label and image show quest 3's reward in gems instead of coins.
        assertEquals(R.drawable.gem_small, shadowOf(((ImageView) friends.findViewById(R.id.timed_quest_cash_image_view)).getDrawable()).getCreatedFromResId());

        QuestMenuRowView breeder = row(7);
        // Quest 7 has no cash reward, so its cash label is hidden while its xp still shows.
        assertFalse(shown(breeder, R.id.timed_quest_cash_label));
        assertEquals("+15", text(breeder, R.id.timed_quest_xp_label));

        assertTrue(shown(row(5), R.id.unstarted_quest_name_label));
        assertFalse(shown(row(5), R.id.unstarted_quest_time_view)); // its time limit runs once started

        ImageView icon = orchard.findViewById(R.id.timed_quest_icon_image_view);
        // The icon arrives after the row is built, so the test polls until it is a bitmap instead
        // of asserting once.
        waitFor(() -> icon.getDrawable() instanceof BitmapDrawable); // from the server's image path

        QuestMenuRowView harvest = row(10);
        ViewGroup bubbles = harvest.findViewById(R.id.chained_quest_bubbles_view);
        assertEquals(3, bubbles.getChildCount());
        // Drawable levels run from 0 to 10000, so 10000 / 3 = 3333 in integer arithmetic is one
        // third of the bar.
        assertEquals(10000 / 3, ((ImageView) harvest.findViewById(R.id.chained_quest_progress_image_view)).getDrawable().getLevel());

        assertTrue(shown(row(20), R.id.expired_quest_name_label));
        assertTrue(shown(row(30), R.id.finish_button));
        // A new row is given quest 30 and then quest 20. The check is that the second setQuest
        // replaces the first quest's content rather than adding to it.
        QuestMenuRowView reused = new QuestMenuRowView(menu);
        reused.setQuest(Quest.loadById(30), false);
        reused.setQuest(Quest.loadById(20), false);
        assertEquals("Festival I", text(reused, R.id.expired_quest_name_label));

        // the stamp marks the quests touched since the menu was last shown
        controller.pause().resume();
        int shownAt = context().now();
        // Waiting until the clock has moved makes the placement's time later than the resume's,
        // not equal to it.
        waitFor(() -> context().now() > shownAt);
        // Item 1 counts toward quest 2, whose page lists an ItemPlace task, so only quest 2 should
        // get the stamp.
        quests().placeItem(Item.loadById(1));
        assertTrue(shown(row(2), R.id.timed_progress_stamp_image_view));
        assertFalse(shown(row(3), R.id.timed_progress_stamp_image_view));
    }

    @Test
    public void countdownTicksAndTurnsToExpired() {
        launch();
        Quest rush = Quest.loadById(5);
        // Quest 5 is started first, since an unstarted quest shows no time (see the earlier test).
        quests().startQuest(rush, true);
        QuestMenuRowView row = new QuestMenuRowView(menu);
        try {
            row.setQuest(rush, false);
            // Each case gives the limit, the expected number and the expected unit. For example, a
            // limit of 100 must read "2 mins" and 90000 must read "2 days". In the last case only
            // the unit is checked.
            String[][] cases = {{"7200", "2", "hrs"}, {"100", "2", "mins"}, {"90000", "2", "days"}, {"40", null, "secs"}};
            for (String[] c : cases) {
                rush.timeLimit = Integer.parseInt(c[0]);
                // The limit is written straight onto the Quest object and the row shows it on a
                // later refresh, so the test polls.
                waitFor(() -> text(row, R.id.timed_quest_time_unit_label).equals(c[2]));
                if (c[1] != null) {
                    assertEquals(c[1], text(row, R.id.timed_quest_time_label));
                }
            }
            rush.timeLimit = 2;
            // The expired label may not exist in the row until the limit runs out, hence the null
            // check before testing visibility.
            waitFor(() -> row.findViewById(R.id.expired_quest_name_label) != null
                    && shown(row, R.id.expired_quest_name_label));
            assertFalse(shown(row, R.id.timed_quest_name_label));
        } finally {
            // Runs even when an assertion fails, so the changed limit and the ticking row do not
            // carry over past this test.
            rush.timeLimit = 7200;
            row.reset();
        }
    }

    @Test
    public void tapOpensTheQuestPageOrTheIntroDialog() {
        launch();
        // Puts the tutorial at the step that waits for a quest tap; the tap must move it to
        // FINISHED_STEP.
        context().userInfo.tutorialStep = TutorialParser.TAP_QUEST_STEP;
        tapButton(row(2), R.id.timed_quest_name_label);
        assertEquals(TutorialParser.FINISHED_STEP, context().userInfo.tutorialStep);
        Intent intent = shadowOf(menu).getNextStartedActivity();
        assertEquals(QuestPartActivity.class.getName(), intent.getComponent().getClassName());
        assertEquals(R.anim.flip_show, shadowOf(menu).getPendingTransitionEnterAnimationResourceId());
        // Building the page from the intent the tap started shows that the intent carries quest 2.
        // The first task is child 1.
        QuestPartActivity page = Robolectric.buildActivity(QuestPartActivity.class, intent).setup().get();
        assertEquals("Plant an orchard", ((TextView) page.findViewById(R.id.quest_title)).getText().toString());
        LinearLayout tasks = page.findViewById(R.id.quest_tasks);
        assertEquals("ItemPlace: 1 / 3", ((TextView) tasks.getChildAt(1)).getText().toString());

        Quest rush = Quest.loadById(5); // new, without an intro: its page starts it
        tapButton(row(5), R.id.unstarted_quest_name_label);
        page = Robolectric.buildActivity(QuestPartActivity.class, shadowOf(menu).getNextStartedActivity()).setup().get();
        tasks = page.findViewById(R.id.quest_tasks);
        assertEquals("SpendItems: 0 / 300", ((TextView) tasks.getChildAt(1)).getText().toString());
        assertTrue(quests().isQuestStarted(rush));
        // Opening the page both starts the quest locally and queues a StartQuest change for quest
        // 5.
        assertTrue(context().changeEvents.stream().anyMatch(e -> e instanceof ChangeEvent.StartQuest
                && ((ChangeEvent.StartQuest) e).questId == 5));

        Quest bigger = Quest.loadById(6);
        tapButton(row(6), R.id.unstarted_quest_name_label);
        // Quest 6 has an intro, so the tap shows it in a dialog and the quest starts only after
        // the positive button.
        AlertDialog intro = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(bigger.introView, shadowOf(intro).getMessage().toString());
        assertFalse(quests().isQuestStarted(bigger));
        click(intro, AlertDialog.BUTTON_POSITIVE);
        assertTrue(quests().isQuestStarted(bigger));
    }

    @Test
    public void finishButtonFinishesOrOffersTheChainReward() {
        launch();
        // Quest 30 finishes at once with no dialog, and nothing is recorded as a bought reward.
        row(30).findViewById(R.id.finish_button).performClick();
        assertTrue(quests().isCompletedQuest(Quest.loadById(30)));
        assertFalse(context().changeEvents.stream().anyMatch(e -> e instanceof ChangeEvent.FinishExpiredQuest
                && ((ChangeEvent.FinishExpiredQuest) e).buyReward));

        row(20).findViewById(R.id.finish_button).performClick();
        // Quest 20's finish asks first and offers the chain reward for 8 favor points. Accepting
        // completes the quest and stores one item "7".
        AlertDialog offer = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(shadowOf(offer).getMessage().toString().contains("8 favor points"));
        click(offer, AlertDialog.BUTTON_POSITIVE);
        assertTrue(quests().isCompletedQuest(Quest.loadById(20)));
        assertEquals(1, context().storedItems().get("7").count);
    }
}
