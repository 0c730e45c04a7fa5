/*
 * Shows one quest as a list row in one of four layouts: expired, chained, unstarted or timed. Each
 * layout is inflated from its own ViewStub the first time it is needed and is then reused.
 * setQuest cancels any running countdown, stores the quest and the stamp flag, then calls refresh,
 * which picks a layout in that priority order, fills it and calls setupTimer. While time remains,
 * a java.util.Timer posts updateTimer to the UI thread every 100 ms to rewrite the countdown
 * labels. Tapping a row's button opens the quest, or finishes it if it has expired.
 */
package com.belratix.dolphin.view;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewStub;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import com.belratix.app.R;
import com.belratix.app.controllers.helpers.TutorialParser;
import com.belratix.app.model.GameContext;
import com.belratix.base.util.ResourceHelper;
import com.belratix.base.util.StringUtil;
import com.belratix.base.view.S8ImageView;
import com.belratix.dolphin.AppBase;
import com.belratix.dolphin.activity.QuestPartActivity;
import com.belratix.dolphin.activity.S8Activity;
import com.belratix.dolphin.model.Quest;
import com.belratix.dolphin.model.QuestManager;
import com.belratix.dolphin.utilities.ImageUtilExtensions;
import com.belratix.dolphin.utilities.QuestHelper;

import java.util.Timer;
import java.util.TimerTask;

public class QuestMenuRowView extends FrameLayout {
	
	/**
	 * Holds the countdown timer while one runs and is null otherwise; each setupTimer replaces it
	 * and reset cancels it.
	 */
	public Timer timer;
	
	/**
	 * Each layout group stays null until its stub is inflated, and hideAllExcept skips the null
	 * ones.
	 */
	private ViewStub timedQuestViewStub;
	private ViewGroup timedQuestView;
	
	private ViewStub unstartedQuestViewStub;
	private ViewGroup unstartedQuestView;
	
	private ViewStub chainedQuestViewStub;
	private ViewGroup chainedQuestView;
	
	private ViewStub expiredQuestViewStub;
	private ViewGroup expiredQuestView;
	
	/**
	 * Filled in by both the chained and the timed setup; when it is found, chain progress is drawn
	 * with it instead of QuestHelper.
	 */
	private IncrementalProgressBar progressBarView;
	
	private Quest quest;
	/**
	 * Decides whether the current layout's progress stamp is visible; isProgressed also reports
	 * it.
	 */
	private boolean progressStampShown;
	
	private S8ImageView timedQuestIconImageView;
	private TextView timedQuestNameLabel;
	private TextView timedQuestTimeLabel;
	private TextView timedQuestTimeUnitLabel;
	private View timedQuestTimeView;
	
	private TextView timedQuestXPLabel;
	private TextView timedQuestCashLabel;
	
	private ImageView timedQuestXPImageView;
	private ImageView timedQuestCashImageView;
	
	private S8ImageView unstartedQuestIconImageView;
	private TextView unstartedQuestNameLabel;
	private TextView unstartedQuestTimeLabel;
	private TextView unstartedQuestTimeUnitLabel;
	private View unstartedQuestTimeView;
	
	private S8ImageView chainedQuestIconImageView;
	private S8ImageView chainedQuestRewardImageView;
	private ImageView chainedQuestProgressImageView;
	private ViewGroup chainedQuestBubblesView;
	private TextView chainedQuestNameLabel;
	private TextView chainedQuestTimeLabel;
	private TextView chainedQuestTimeUnitLabel;
	private View chainedQuestTimeView;
	
	private S8ImageView expiredQuestIconImageView;
	private TextView expiredQuestNameLabel;
	
	private ImageView timedProgressStampImageView;
	private ImageView unstartedProgressStampImageView;
	private ImageView chainedProgressStampImageView;
	private ImageView finishButton;
	
	public QuestMenuRowView(Context context) {
        super(context);
        init();
	}

	/**
	 * Inflating with attachToRoot true makes the stubs children of this row; only the stubs are
	 * fetched here, and each layout's views are looked up when that layout is first inflated.
	 */
	protected void init() {
        LayoutInflater li = (LayoutInflater)getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        li.inflate(ResourceHelper.getLayout("quest_menu_row_view"), this, true);
        
        unstartedQuestViewStub = (ViewStub)findViewById(ResourceHelper.getId("unstarted_quest_view_stub"));
        chainedQuestViewStub = (ViewStub)findViewById(ResourceHelper.getId("chained_quest_view_stub"));
        timedQuestViewStub = (ViewStub)findViewById(ResourceHelper.getId("timed_quest_view_stub"));
        expiredQuestViewStub = (ViewStub)findViewById(ResourceHelper.getId("expired_quest_view_stub"));
        
	}
	
	/**
	 * reset runs before the quest changes, so the previous quest's countdown stops; refresh then
	 * starts a new one only if this quest has time left.
	 */
	public void setQuest(Quest quest_, boolean progressStampShown_) {
		reset();
		quest = quest_;
		progressStampShown = progressStampShown_;
		refresh();
	}
	
	/**
	 * Resets resources held by this object. 
	 */
	public void reset() {
		if (timer != null) {
			timer.cancel();
			timer = null;
		}
	}
	
	/**
	 * Redraws the view with updated information.
	 */
	public void refresh() {
        if (quest.isExpired()) {
        	setupExpiredQuest();
        } else if (quest.isChain()) {
        	setupChainQuest();
        } else if (quest.isNew()) {
        	setupNewQuest();
        } else {
        	setupNormalQuest();
        } 
        setupTimer();
	}
	
	/**
	 * An icon name starting with "thumb" resolves to an item thumbnail URL, and any other name to
	 * a quest thumbnail URL.
	 */
	private String iconUrl() {
    	String icon = quest.icon();
    	String theUrl;
    	if (icon.startsWith("thumb")) {
    		theUrl = ImageUtilExtensions.itemThumbnailImageUrlWithFileName(icon);
    	} else {
    		theUrl = ImageUtilExtensions.questThumbnailImageUrlWithFileName(icon);
    	}
    	return theUrl;
	}
	
	private void showProgressStamp(View view) {
		if (progressStampShown) {
			view.setVisibility(View.VISIBLE);
		} else {
			view.setVisibility(View.INVISIBLE);
		}
	}
	
	/**
	 * Picks the stamp of the layout the quest currently uses; for an expired quest none is picked,
	 * so the call does nothing.
	 */
	public void fadeOutProgressStamp() {
		ImageView view = null;
		if (!quest.isExpired()) {
			if (quest.isChain()) {
				view = chainedProgressStampImageView;
			} else if (quest.isNew()) {
				view = unstartedProgressStampImageView;
			} else {
				view = timedProgressStampImageView;
			}
		}
		fadeOutProgressStamp(view);
	}
	
	/**
	 * Ignores null, which covers an expired quest and a stamp view that was never looked up.
	 */
	public void fadeOutProgressStamp(View view) {
		if (view != null) {
			view.setVisibility(View.INVISIBLE);
		}
	}
	
	/**
	 * Looks only at direct children and returns the first Button or ImageButton; null means the
	 * caller attaches no listener.
	 */
	private View findButtonView(ViewGroup view) {
		View result = null;
		for (int i=0; i<view.getChildCount(); ++i) {
			View child = view.getChildAt(i);
			if (child instanceof ImageButton || child instanceof Button) {
				result = child;
				break;
			}
		}
		return result;
	}
	
	/**
	 * The chosen layout becomes VISIBLE, and every other inflated layout becomes GONE, so it takes
	 * no space in the row.
	 */
	private void hideAllExcept(View unhiddenView) {
		View[] views = {
			unstartedQuestView,
			chainedQuestView,
			timedQuestView,
			expiredQuestView
		};
		for (View view : views) {
			if (view != null) {
				if (view == unhiddenView) {
					view.setVisibility(View.VISIBLE);
				} else {
					view.setVisibility(View.GONE);
				}
			}
		}
	}
	
	/**
	 * A ViewStub can be inflated only once, hence the null check; the child ids are found on the
	 * whole row because the stub is replaced by its layout.
	 */
	private void setupNewQuest() {
		if (unstartedQuestView == null) {
			unstartedQuestView = (ViewGroup)unstartedQuestViewStub.inflate();
			unstartedQuestIconImageView = (S8ImageView)findViewById(ResourceHelper.getId("unstarted_quest_icon_image_view"));
			unstartedQuestNameLabel = (TextView)findViewById(ResourceHelper.getId("unstarted_quest_name_label"));
			unstartedQuestTimeLabel = (TextView)findViewById(ResourceHelper.getId("unstarted_quest_time_label"));
			unstartedQuestTimeUnitLabel = (TextView)findViewById(ResourceHelper.getId("unstarted_quest_time_unit_label"));
			unstartedQuestTimeView = findViewById(ResourceHelper.getId("unstarted_quest_time_view"));
			unstartedProgressStampImageView = (ImageView)findViewById(ResourceHelper.getId("unstarted_progress_stamp_image_view"));
		}
		hideAllExcept(unstartedQuestView);
		unstartedQuestNameLabel.setText(quest.title);
		unstartedQuestIconImageView.setImageUrl(iconUrl());
		// The listener is set again on every refresh and replaces the one from the previous quest.
		View button = findButtonView(unstartedQuestView);
		if (button != null) {
			button.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					showQuestPartView();
				}
			});
		}
		showProgressStamp(unstartedProgressStampImageView);
	}
	
	/**
	 * finish_button gets its listener only once, at inflation; a direct-child button, if there is
	 * one, is wired on every call, and both run the same action.
	 */
	private void setupExpiredQuest() {
		if (expiredQuestView == null) {
			expiredQuestView = (ViewGroup) expiredQuestViewStub.inflate();
			expiredQuestIconImageView = (S8ImageView) findViewById(ResourceHelper.getId("expired_quest_icon_image_view"));
			expiredQuestNameLabel = (TextView) findViewById(ResourceHelper.getId("expired_quest_name_label"));
			finishButton = (ImageView)findViewById(ResourceHelper.getId("finish_button"));
			finishButton.setOnClickListener(new OnClickListener(){
				 public void onClick(View v) {
					 finishExpiredQuest();
				 }
			}); 
		}
		expiredQuestNameLabel.setText(quest.title);
		expiredQuestIconImageView.setImageUrl(iconUrl());
		hideAllExcept(expiredQuestView);
		View button = findButtonView(expiredQuestView);
		if (button != null) {
			button.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					finishExpiredQuest();
				}
			});
		}
	}
	
	/**
	 * Fills the chained layout with title, icon, reward image and chain progress.
	 */
	private void setupChainQuest() {
		if (chainedQuestView == null) {
			chainedQuestView = (ViewGroup) chainedQuestViewStub.inflate();
			chainedQuestIconImageView = (S8ImageView)findViewById(ResourceHelper.getId("chained_quest_icon_image_view"));
			chainedQuestRewardImageView = (S8ImageView)findViewById(ResourceHelper.getId("chained_quest_reward_image_view"));
			chainedQuestProgressImageView = (ImageView)findViewById(ResourceHelper.getId("chained_quest_progress_image_view"));
			chainedQuestBubblesView = (ViewGroup)findViewById(ResourceHelper.getId("chained_quest_bubbles_view"));
			chainedQuestNameLabel = (TextView)findViewById(ResourceHelper.getId("chained_quest_name_label"));
			chainedQuestTimeLabel = (TextView)findViewById(ResourceHelper.getId("chained_quest_time_label"));
			chainedQuestTimeUnitLabel = (TextView)findViewById(ResourceHelper.getId("chained_quest_time_unit_label"));
			chainedQuestTimeView = findViewById(ResourceHelper.getId("chained_quest_time_view"));
			chainedProgressStampImageView = (ImageView)findViewById(ResourceHelper.getId("chained_progress_stamp_image_view"));
			progressBarView = (IncrementalProgressBar)findViewById(ResourceHelper.getId("progress_bar_view"));
		}
		hideAllExcept(chainedQuestView);
		chainedQuestNameLabel.setText(quest.title);
		chainedQuestIconImageView.setImageUrl(iconUrl());
		View button = findButtonView(chainedQuestView);
		if (button != null) {
			button.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					showQuestPartView();
				}
			});
		}
		// The reward image follows the same "thumb" prefix rule as iconUrl.
		String rewardImage = quest.chainRewardImageName();
    	if (rewardImage.startsWith("thumb")) {
    		rewardImage = ImageUtilExtensions.itemThumbnailImageUrlWithFileName(rewardImage);
    	} else {
    		rewardImage = ImageUtilExtensions.questThumbnailImageUrlWithFileName(rewardImage);
    	}
    	chainedQuestRewardImageView.setImageUrl(rewardImage);
    	// With a progress bar, chainPart of chainLength is drawn on it; otherwise QuestHelper
    	// draws into the progress image and bubbles, and the stamp is updated only on that path.
    	if (progressBarView != null) {
    		progressBarView.setBarProgress(quest.chainLength(), quest.chainPart());
    	} else {
    		QuestHelper.setBarProgress(quest.chainLength(), quest.chainPart(), chainedQuestProgressImageView, chainedQuestBubblesView);
    		showProgressStamp(chainedProgressStampImageView);
    	}
	}
	
	private void setupNormalQuest() {
		if (timedQuestView == null) {
			timedQuestView = (ViewGroup)timedQuestViewStub.inflate();
			timedQuestIconImageView = (S8ImageView)findViewById(ResourceHelper.getId("timed_quest_icon_image_view"));
			timedQuestNameLabel = (TextView)findViewById(ResourceHelper.getId("timed_quest_name_label"));
			timedQuestTimeLabel = (TextView)findViewById(ResourceHelper.getId("timed_quest_time_label"));
			timedQuestTimeUnitLabel = (TextView)findViewById(ResourceHelper.getId("timed_quest_time_unit_label"));
			timedQuestTimeView = findViewById(ResourceHelper.getId("timed_quest_time_view"));
			timedQuestXPLabel = (TextView)findViewById(ResourceHelper.getId("timed_quest_xp_label"));
			timedQuestCashLabel = (TextView)findViewById(ResourceHelper.getId("timed_quest_cash_label"));
			timedQuestXPImageView = (ImageView)findViewById(ResourceHelper.getId("timed_quest_xp_image_view"));
			timedQuestCashImageView = (ImageView)findViewById(ResourceHelper.getId("timed_quest_cash_image_view"));
			timedProgressStampImageView = (ImageView)findViewById(ResourceHelper.getId("timed_progress_stamp_image_view"));
			progressBarView = (IncrementalProgressBar)findViewById(ResourceHelper.getId("progress_bar_view"));
		}
		hideAllExcept(timedQuestView);
		timedQuestNameLabel.setText(quest.title);
		timedQuestIconImageView.setImageUrl(iconUrl());
		View button = findButtonView(timedQuestView);
		if (button != null) {
			button.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					showQuestPartView();
				}
			});
		}
		// The row views are reused, so both are made visible again before the hidden case. Favor
		// points win over cash: with 5 favor points and 100 cash, the gem icon is shown with "+"
		// and the amount 5.
		timedQuestCashImageView.setVisibility(View.VISIBLE);
		timedQuestCashLabel.setVisibility(View.VISIBLE);
		if (quest.rewardFavorPoints > 0) {
			timedQuestCashImageView.setImageResource(R.drawable.gem_small);
			timedQuestCashLabel.setText("+" + StringUtil.stringWithAmount(quest.rewardFavorPoints));
		} else if (quest.rewardCash > 0) {
			timedQuestCashImageView.setImageResource(R.drawable.coins_small);
			timedQuestCashLabel.setText("+" + StringUtil.stringWithAmount(quest.rewardCash));
		} else {
			timedQuestCashImageView.setVisibility(View.INVISIBLE);
			timedQuestCashLabel.setVisibility(View.INVISIBLE);
		}
		// XP is shown only when positive; otherwise both the label and the icon are hidden but
		// keep their space.
		timedQuestXPImageView.setVisibility(View.VISIBLE);
		timedQuestXPLabel.setVisibility(View.VISIBLE);
		if (quest.rewardExperience > 0) {
			timedQuestXPLabel.setText("+" + quest.rewardExperience);	
		} else {
			timedQuestXPLabel.setVisibility(View.INVISIBLE);
			timedQuestXPImageView.setVisibility(View.INVISIBLE);
		}
		showProgressStamp(timedProgressStampImageView);
	}
	
	/**
	 * Sets up timer for updating quest countdowns.
	 */
	public void setupTimer() {
		boolean setTimer = false;
		reset();
		if (!quest.isExpired()) {
	        if (quest.isChain()) {
	        	if (timeLeft() > 0) {
	        		chainedQuestTimeView.setVisibility(View.VISIBLE);
	        		setTimer = true;
	        	} else {
	        		chainedQuestTimeView.setVisibility(View.INVISIBLE);
	        	}
	        } else if (quest.isNew()) { 
	        	if (timeLeft() > 0) {
	        		unstartedQuestTimeView.setVisibility(View.VISIBLE);
	        		setTimer = true;
	        	} else {
	        		unstartedQuestTimeView.setVisibility(View.INVISIBLE);
	        	}
	        } else {
	        	if (timeLeft() > 0) {
	        		timedQuestTimeView.setVisibility(View.VISIBLE);
	        		setTimer = true;
	        	} else {
	        		timedQuestTimeView.setVisibility(View.INVISIBLE);
	        	}
	        }
		}
        if (setTimer) {
        	// The thread name carries the quest title so the thread can be told apart from others.
        	timer = new Timer("QuestMenuRowView.setupTimer with Quest" + quest.title);
        	QuestRunnable actualTask = new QuestRunnable(this);
        	// TimerTask runs on the Timer's own thread, so each tick after the first 100 ms is
        	// posted to the UI thread, where view changes must happen.
        	timer.scheduleAtFixedRate(new TimerTask(){
                 public void run() {
                	 AppBase.runOnUiThread(actualTask);
                 }              
        	}, 100, 100);
        }
	}
	
	/**
	 * Callback for updating quest countdowns.
	 */
	public void updateTimer() {
		int timeLeft = timeLeft();
		if (timeLeft <= 0) {
			if (quest.isExpired()) {
				setupExpiredQuest();
			}
		} else {
			String timeAmount = null;
			String timeUnit = null;
			// Amounts below a minute are exact; larger ones round up. For example, 61 s gives
			// ceil(1.02) = 2 "mins", 3599 s gives 60 "mins", 3600 s gives 1 "hour", and 90000 s
			// gives ceil(1.04) = 2 "days".
			if (timeLeft < 60) {
				timeAmount = String.valueOf(timeLeft);
				if (timeLeft != 1) {
					timeUnit = "secs";
				} else {
					timeUnit = "sec";
				}
			} else if (timeLeft < 60 * 60) {
				int time = (int) Math.ceil(timeLeft/60.0f);
				timeAmount = String.valueOf(time);
				if (time != 1) {
					timeUnit = "mins";
				} else {
					timeUnit = "min";
				}
			} else if (timeLeft < 60 * 60 * 24) {
				int time = (int) Math.ceil(timeLeft/(60.0f * 60.0f));
				timeAmount = String.valueOf(time);
				if (time != 1) {
					timeUnit = "hrs";
				} else {
					timeUnit = "hour";
				}
			} else {
				int time = (int) Math.ceil(timeLeft/(60.0f * 60.0f * 24.0f));
				timeAmount = String.valueOf(time);
				if (time != 1) {
					timeUnit = "days";
				} else {
					timeUnit = "day";
				}
			}
			// setText is skipped when the shown text already equals the new string, so most 100 ms
			// ticks change nothing on screen.
			if (!quest.isExpired()) {
				if (quest.isChain()) {
					if (!chainedQuestTimeLabel.getText().equals(timeAmount)) {
						chainedQuestTimeLabel.setText(timeAmount);
					}
					if (!chainedQuestTimeUnitLabel.getText().equals(timeUnit)) {
						chainedQuestTimeUnitLabel.setText(timeUnit);
					}
				} else if (quest.isNew()) {
					if (!unstartedQuestTimeLabel.getText().equals(timeAmount)) {
						unstartedQuestTimeLabel.setText(timeAmount);
					}
					if (!unstartedQuestTimeUnitLabel.getText().equals(timeUnit)) {
						unstartedQuestTimeUnitLabel.setText(timeUnit);
					}
				} else {
					if (!timedQuestTimeLabel.getText().equals(timeAmount)) {
						timedQuestTimeLabel.setText(timeAmount);
					}
					if (!timedQuestTimeUnitLabel.getText().equals(timeUnit)) {
						timedQuestTimeUnitLabel.setText(timeUnit);
					}
				}
			}
		}
	}
	
	/**
	 * Returns seconds. A set expirationTime takes priority; otherwise timeLimit counts from the
	 * start time that QuestManager has for the quest. With timeLimit 300, start 1000 and now 1100,
	 * the result is 200. A quest that is unstarted or has neither value gives 0, and a quest past
	 * its end gives a negative number.
	 */
	private int timeLeft() {
		int timeLeft = 0;
		if (quest.expirationTime > 0) {
			timeLeft = quest.expirationTime - GameContext.instance().now();
		} else if (quest.timeLimit > 0) {
			int startTime = QuestManager.instance().startTimeForQuest(quest);
			if (startTime > 0) {
				timeLeft = quest.timeLimit + startTime - GameContext.instance().now();
			}
		}
		return timeLeft;
	}
	
	/**
	 * The tutorial is told about the tap first. An expired quest gets nothing more; a new quest
	 * with an intro view gets the dialog; any other quest is handed to QuestPartActivity, which
	 * opens with flip animations. The row is then redrawn.
	 */
	private void showQuestPartView() {
		TutorialParser.instance().tappedOnTutorialQuest();
		if (!quest.isExpired()) {
			if (quest.isNew() && quest.introView != null) {
		        QuestAlertDialogView dialog = new QuestAlertDialogView(this.getContext(), quest);
		    	dialog.display();
			} else {    	
				QuestPartActivity questPartActivity = S8Activity.instance(QuestPartActivity.class);
				questPartActivity.quest = quest;
				AppBase.jumpToPage("QuestPartActivity", ResourceHelper.getAnim("flip_show"), ResourceHelper.getAnim("flip_hide"), 0);	
				S8Activity.releaseInstance(questPartActivity);
			}
			refresh();
		}		
	}
	
	/**
	 * A quest with a chain reward item goes through the dialog; any other quest is finished
	 * directly through QuestManager.
	 */
	private void finishExpiredQuest() {
		if ( quest.chainRewardItemId() > 0 ) {
			QuestAlertDialogView dialog = new QuestAlertDialogView(this.getContext(), quest);
			dialog.display();
		}else {
			QuestManager.instance().finishExpiredQuest( quest, false );
		}
	}

	public boolean isProgressed() {
		return progressStampShown;
	}

	/**
	 * Cancelling on detach stops a row that is no longer on screen from posting countdown updates.
	 */
	@Override
	public void onDetachedFromWindow() {
		super.onDetachedFromWindow();
		reset();
	}

	/**
	 * Created once for each timer; it runs on the UI thread and only forwards to updateTimer.
	 */
	class QuestRunnable implements Runnable {
		private final QuestMenuRowView itemView;
        public QuestRunnable(QuestMenuRowView itemView) {
                this.itemView = itemView;
        }
        public void run() {
        	itemView.updateTimer();
        }
	}
}
