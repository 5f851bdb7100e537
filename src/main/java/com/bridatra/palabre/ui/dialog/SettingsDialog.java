/*
 * Edits one set of reading settings in a dialog: the caller fills the fields through the setters
 * before showing it, and onCreateDialog builds a spinner over HOURS and three switches from them.
 * Each change is reported to the listener as it happens, so the OK button only closes the dialog.
 * None of the values or the listener are kept in arguments, so a dialog rebuilt by the system
 * starts from the field defaults.
 */
package com.bridatra.palabre.ui.dialog;

import android.app.Dialog;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.CompoundButton;
import android.widget.Spinner;

import com.bridatra.palabre.R;
import com.bridatra.palabre.util.ThemeColors;

/**
 * The reading settings of a category, a source or all of them: marking read after some hours (0 = never),
 * notifications, readability mode and the cover image. Each change is handed to the listener at once.
 */
public class SettingsDialog extends DialogFragment {

    public interface SettingsListener {
        void onAutoMarkAsReadChanged(int hours);

        void onNotificationsChanged(boolean enabled);

        void onAutoReadabilityChanged(boolean enabled);

        void onHideCoverChanged(boolean enabled);
    }

    /**
     * The hour counts the spinner offers, in this order; 0 shows as "never" and 168 is seven days.
     */
    private static final int[] HOURS = {0, 12, 24, 48, 72, 168};

    /**
     * Starts as the caller's value and is then updated by the spinner, so picking the entry
     * already shown is not reported twice.
     */
    private int autoMarkAsRead;
    private boolean notificationsEnabled;
    private boolean autoReadability;
    private boolean hideCover;
    private String headerTitle;
    private SettingsListener listener;

    public static SettingsDialog newInstance() {
        return new SettingsDialog();
    }

    public void setAutoMarkAsRead(int hours) {
        autoMarkAsRead = hours;
    }

    public void setNotificationsEnabled(boolean enabled) {
        notificationsEnabled = enabled;
    }

    public void setAutoReadability(boolean enabled) {
        autoReadability = enabled;
    }

    public void setHideCover(boolean enabled) {
        hideCover = enabled;
    }

    public void setHeaderTitle(String title) {
        headerTitle = title;
    }

    public void setListener(SettingsListener listener) {
        this.listener = listener;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        View view = getActivity().getLayoutInflater().inflate(R.layout.dialog_source_settings, null);
        Spinner hours = (Spinner) view.findViewById(R.id.auto_mark_as_read);
        String[] labels = new String[HOURS.length];
        // Stays 0, the "never" entry, when the current value is not in HOURS, e.g. 36 selects the
        // first entry.
        int selected = 0;
        for (int i = 0; i < HOURS.length; i++) {
            // Every entry except 0 fills the hour count into the auto_mark_as_read_description
            // string.
            labels[i] = HOURS[i] == 0 ? getString(R.string.never) : getString(R.string.auto_mark_as_read_description, HOURS[i]);
            if (HOURS[i] == autoMarkAsRead)
                selected = i;
        }
        hours.setAdapter(new ArrayAdapter<>(getActivity(), android.R.layout.simple_spinner_dropdown_item, labels));
        // The selection is set before the listener is attached, and any callback for the entry
        // already shown finds it equal to autoMarkAsRead and is dropped.
        hours.setSelection(selected, false);
        hours.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View v, int position, long id) {
                // Only a real change updates the field and calls the listener, e.g. moving from 24
                // to 48 sends 48 once.
                if (HOURS[position] != autoMarkAsRead) {
                    autoMarkAsRead = HOURS[position];
                    listener.onAutoMarkAsReadChanged(autoMarkAsRead);
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
            }
        });
        // Unlike the spinner, the switches report every toggle without comparing with the earlier
        // value.
        bind(view, R.id.notifications, notificationsEnabled, new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton button, boolean checked) {
                listener.onNotificationsChanged(checked);
            }
        });
        bind(view, R.id.auto_readability, autoReadability, new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton button, boolean checked) {
                listener.onAutoReadabilityChanged(checked);
            }
        });
        bind(view, R.id.hide_cover, hideCover, new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton button, boolean checked) {
                listener.onHideCoverChanged(checked);
            }
        });
        // OK has no click handler: the changes were already sent, so it only closes the dialog.
        return new AlertDialog.Builder(getActivity(), ThemeColors.isDarkTheme(getActivity())
                ? R.style.AppCompatAlertDialogStyleDark : R.style.AppCompatAlertDialogStyle)
                .setTitle(headerTitle)
                .setView(view)
                .setPositiveButton(R.string.ok, null)
                .create();
    }

    /**
     * The state is set before the listener is attached, so filling the switch with the current
     * value is not reported as a change.
     */
    private static void bind(View view, int id, boolean checked, CompoundButton.OnCheckedChangeListener changeListener) {
        CompoundButton button = (CompoundButton) view.findViewById(id);
        button.setChecked(checked);
        button.setOnCheckedChangeListener(changeListener);
    }
}
