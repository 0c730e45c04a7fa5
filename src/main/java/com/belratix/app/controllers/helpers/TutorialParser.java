package com.belratix.app.controllers.helpers;

import com.belratix.app.model.GameContext;
import com.belratix.dolphin.model.UserInfo;

/**
 * Reads the player's tutorial step from userInfo ("tutorialStep"): 0 is no tutorial, and the
 * tutorial ends once its last step is passed.
 */
public class TutorialParser {
    /** The step at which the tutorial waits for the player to tap the tutorial quest. */
    public static final int TAP_QUEST_STEP = 1;
    public static final int FINISHED_STEP = 2;

    private static final TutorialParser instance = new TutorialParser();

    public static TutorialParser instance() {
        return instance;
    }

    public boolean isUserInTutorial() {
        int step = GameContext.instance().userInfo.tutorialStep;
        return step > 0 && step < FINISHED_STEP;
    }

    public void tappedOnTutorialQuest() {
        UserInfo userInfo = GameContext.instance().userInfo;
        if (userInfo.tutorialStep == TAP_QUEST_STEP) {
            userInfo.tutorialStep++;
        }
    }
}
