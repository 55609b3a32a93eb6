/*
 * Shows an app's action list in an AlertDialog and passes the tapped row to the listener given at
 * construction. The caller builds it with a context, a listener and an icon, may call setItems,
 * and then calls show. Each show builds a new dialog from the current fields.
 */
package com.brisatec.appshare.apkshare.dialog;

import android.content.Context;
import android.content.DialogInterface;
import android.graphics.drawable.Drawable;

import androidx.appcompat.app.AlertDialog;

import com.brisatec.appshare.apkshare.R;

/**
 * The long-press menu of an app: its icon and a list of actions. A tap hands the dialog and the
 * item's index to the listener, and the dialog closes.
 */
public class ItemActionDialog {

    public interface ItemActionListener {
        void onClick(DialogInterface dialogInterface, int itemIndex);
    }

    private Context context;
    private ItemActionListener listener;
    private Drawable icon;
    /**
     * Starts empty, so calling show before setItems gives a dialog with a title and no rows.
     */
    private String[] items = new String[0];

    public ItemActionDialog(Context context, ItemActionListener listener, Drawable icon) {
        this.context = context;
        this.listener = listener;
        this.icon = icon;
    }

    public void setItems(String[] items) {
        this.items = items;
    }

    public void show() {
        // The icon is drawn in the title bar, which shows only with a title.
        new AlertDialog.Builder(context)
                .setIcon(icon)
                .setTitle(R.string.app_actions_str)
                .setItems(items, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // which is the row's index in items, so the listener maps it back to the
                        // array passed to setItems.
                        listener.onClick(dialog, which);
                    }
                })
                .show();
    }
}
