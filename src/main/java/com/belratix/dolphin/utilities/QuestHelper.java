package com.belratix.dolphin.utilities;

import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.belratix.app.R;

public class QuestHelper {

    /**
     * Shows part of total: the image's level (0 to 10000) and one bubble a part, the first part
     * of them full.
     */
    public static void setBarProgress(int total, int part, ImageView image, ViewGroup bubbles) {
        image.setImageLevel(total > 0 ? 10000 * Math.min(part, total) / total : 0);
        bubbles.removeAllViews();
        int size = bubbles.getResources().getDimensionPixelSize(R.dimen.bubble_size);
        for (int i = 1; i <= total; i++) {
            View bubble = new View(bubbles.getContext());
            bubble.setBackgroundResource(i <= part ? R.drawable.bubble_full : R.drawable.bubble_empty);
            bubbles.addView(bubble, new LinearLayout.LayoutParams(size, size));
        }
    }
}
