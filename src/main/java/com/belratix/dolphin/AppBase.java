/*
 * Builds the game's shared objects at start-up and tracks the resumed activity. Pages can then be
 * opened by class name from anywhere, with or without an activity in front.
 */
package com.belratix.dolphin;

import android.app.Activity;
import android.content.Intent;

import com.belratix.app.StormApi;
import com.belratix.app.model.GameContext;
import com.belratix.base.ConfigManager;
import com.belratix.base.RootAppBase;
import com.belratix.dolphin.activity.S8Activity;
import com.belratix.dolphin.model.QuestManager;

/**
 * The application: registers the game's context and server API, and starts the quest engine.
 */
public class AppBase extends RootAppBase {
    private Activity currentActivity;

    public static AppBase instance() {
        return (AppBase) RootAppBase.instance();
    }

    @Override
    public void onCreate() {
        // super.onCreate sets the static instance first, so the code below can already reach the
        // Application.
        super.onCreate();
        GameContext gameContext = new GameContext();
        // The GameContext registered under "GameContext" is the same object installed below as the
        // quest engine's assistant, so both work on one state.
        ConfigManager.instance().setValue("GameContext", gameContext);
        ConfigManager.instance().setValue("StormApi", new StormApi());
        QuestManager.instance().installAssistant(gameContext);
    }

    /** The resumed activity, or null. */
    public Activity currentActivity() {
        return currentActivity;
    }

    public void setCurrentActivity(Activity activity) {
        currentActivity = activity;
    }

    /**
     * Opens the activity of that name (in the activity package) with those animations.
     */
    public static void jumpToPage(String pageName, int enterAnim, int exitAnim, int flags) {
        Activity from = instance().currentActivity;
        try {
            // The class name is built from S8Activity's package: pageName "QuestPartActivity"
            // opens com.belratix.dolphin.activity.QuestPartActivity. An unknown name throws
            // IllegalArgumentException.
            Intent intent = new Intent(instance(), Class.forName(S8Activity.class.getPackage().getName() + "." + pageName));
            intent.addFlags(flags);
            if (from == null) {
                // Android requires FLAG_ACTIVITY_NEW_TASK to start an activity from the
                // Application context. No transition animation is applied on this path.
                instance().startActivity(intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
            } else {
                from.startActivity(intent);
                from.overridePendingTransition(enterAnim, exitAnim);
            }
        } catch (ClassNotFoundException e) {
            throw new IllegalArgumentException("no page " + pageName, e);
        }
    }
}
