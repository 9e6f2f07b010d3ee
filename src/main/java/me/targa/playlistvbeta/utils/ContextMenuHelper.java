/*
 * Builds a list dialog from the recent_options array and sends the choice back to the
 * HistoryFragment that showed it.
 */
package me.targa.playlistvbeta.utils;

import android.content.Context;
import android.content.DialogInterface;
import android.support.v7.app.AlertDialog;

import me.targa.playlistvbeta.R;
import me.targa.playlistvbeta.history.HistoryFragment;

/** The long-press menu of a history row: play it, or delete it after asking. */
public class ContextMenuHelper {

    public static void showContextMenu(Context context, final HistoryFragment fragment, final int position) {
        new AlertDialog.Builder(context, R.style.MyAlertDialogStyle)
                .setItems(R.array.recent_options, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Index 0 plays; every other index, e.g. 1 as picked in the history tests,
                        // goes to the delete confirmation, so options added to the array would
                        // land there too.
                        if (which == 0) {
                            // position is the row's adapter position captured at the moment of the
                            // long press.
                            fragment.playRecent(position);
                        } else {
                            fragment.confirmDelete(position);
                        }
                    }
                })
                .show();
    }
}
