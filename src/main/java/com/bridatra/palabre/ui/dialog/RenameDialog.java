/*
 * Shows a text field prefilled with a category's name and, on OK, renames that category through
 * FeedUtils. setCategory must be called before the dialog is shown: newInstance sets no arguments,
 * and onCreateDialog reads them whenever the category field is empty. The arguments hold the id,
 * name and slug, so a rebuilt dialog still renames the same category.
 */
package com.bridatra.palabre.ui.dialog;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v7.app.AlertDialog;
import android.text.TextUtils;
import android.widget.EditText;
import android.widget.FrameLayout;

import com.bridatra.palabre.R;
import com.bridatra.palabre.data.Category2;
import com.bridatra.palabre.util.FeedUtils;
import com.bridatra.palabre.util.ThemeColors;
import com.bridatra.palabre.util.ViewUtils;

/**
 * Renames a category; an empty name leaves it as it was.
 */
public class RenameDialog extends DialogFragment {

    /**
     * Set by setCategory; null again after the system rebuilds the fragment, which is why
     * onCreateDialog falls back to the arguments.
     */
    private Category2 category;

    public static RenameDialog newInstance() {
        return new RenameDialog();
    }

    /**
     * Keeps the object for the first showing and copies the three fields it needs into the
     * arguments, which survive recreation; any other field of the category is lost when it is
     * rebuilt.
     */
    public void setCategory(Category2 category) {
        this.category = category;
        Bundle args = new Bundle();
        args.putLong("id", category.id);
        args.putString("name", category.name);
        args.putString("slug", category.slug);
        setArguments(args);
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        if (category == null) {
            // Rebuilt by the system (the screen turned, or the process came back): the category is read from the arguments.
            category = new Category2();
            category.id = getArguments().getLong("id");
            category.name = getArguments().getString("name");
            category.slug = getArguments().getString("slug");
        }
        // A plain FrameLayout with 16dp padding on each side stops the field from running into the
        // dialog's edges.
        FrameLayout container = new FrameLayout(getActivity());
        int padding = ViewUtils.dpToPx(getActivity(), 16);
        container.setPadding(padding, padding, padding, padding);
        final EditText editText = new EditText(getActivity());
        editText.setText(category.name);
        container.addView(editText);
        return new AlertDialog.Builder(getActivity(), ThemeColors.isDarkTheme(getActivity())
                ? R.style.AppCompatAlertDialogStyleDark : R.style.AppCompatAlertDialogStyle)
                .setTitle(R.string.rename)
                .setView(container)
                .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Spaces are trimmed before the check, so "  News " renames to "News" and
                        // a field of only spaces changes nothing.
                        String name = editText.getText().toString().trim();
                        // A rebuilt category has only its id, name and slug set, so renameCategory
                        // receives just those fields.
                        if (!TextUtils.isEmpty(name))
                            FeedUtils.renameCategory(getActivity(), category, name);
                    }
                })
                .setNegativeButton(R.string.cancel, null)
                .create();
    }
}
