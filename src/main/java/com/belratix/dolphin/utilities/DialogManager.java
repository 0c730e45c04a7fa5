/*
 * Shows one-button alert dialogs on a given activity, with the message taken either from a string
 * resource looked up by name or from the insufficient-cash template filled with a formatted
 * amount. Both paths end in show(), and the singleton holds no state.
 */
package com.belratix.dolphin.utilities;

import android.app.Activity;
import android.app.AlertDialog;

import com.belratix.app.R;
import com.belratix.base.util.ResourceHelper;
import com.belratix.base.util.StringUtil;

/**
 * Message dialogs on the current activity.
 */
public class DialogManager {
    private static final DialogManager instance = new DialogManager();

    public static DialogManager instance() {
        return instance;
    }

    /** Shows the string resource of that name ("dialogInsufficientFP"). */
    public void showDialog(Activity activity, String name) {
        // ResourceHelper turns the name into a resource id, and the activity resolves that id to
        // text.
        show(activity, activity.getString(ResourceHelper.getString(name)));
    }

    public void showInsufficientCashDialogWithCashNeeded(Activity activity, int cashNeeded) {
        // The template gets the amount formatted by StringUtil; the quest tests expect "You need
        // 500 more coins." when 500 are missing.
        show(activity, activity.getString(R.string.dialogInsufficientCash, StringUtil.stringWithAmount(cashNeeded)));
    }

    private void show(Activity activity, String message) {
        // The OK button has no listener, so it only closes the dialog.
        new AlertDialog.Builder(activity).setMessage(message).setPositiveButton(android.R.string.ok, null).show();
    }
}
