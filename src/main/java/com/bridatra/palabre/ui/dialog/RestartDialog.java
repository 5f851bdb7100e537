package com.bridatra.palabre.ui.dialog;

import android.app.Activity;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;

import com.bridatra.palabre.R;
import com.bridatra.palabre.util.ThemeColors;

/**
 * Offers to restart the app so that a setting that only applies to new screens (the theme, colours, crash
 * reports) takes effect: the launcher screen starts again in a new task, which closes the current ones.
 */
public class RestartDialog extends DialogFragment {

    public static RestartDialog newInstance(Activity activity) {
        RestartDialog dialog = new RestartDialog();
        Bundle args = new Bundle();
        args.putBoolean("dark", ThemeColors.isDarkTheme(activity));
        dialog.setArguments(args);
        return dialog;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        return new AlertDialog.Builder(getActivity(), getArguments().getBoolean("dark")
                ? R.style.AppCompatAlertDialogStyleDark : R.style.AppCompatAlertDialogStyle)
                .setTitle(R.string.restart_title)
                .setMessage(R.string.restart_message)
                .setPositiveButton(R.string.restart, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        Activity activity = getActivity();
                        Intent start = activity.getPackageManager().getLaunchIntentForPackage(activity.getPackageName());
                        start.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                        activity.startActivity(start);
                    }
                })
                .setNegativeButton(R.string.later, null)
                .create();
    }
}
