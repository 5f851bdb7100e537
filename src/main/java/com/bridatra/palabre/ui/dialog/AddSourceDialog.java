/*
 * Dialog fragment configured through its setters before it is shown: the sources, optional
 * preloaded categories, the ids to preselect and a category name. onCreateDialog builds a
 * checkable category list, ticking each category whose id is preselected or whose name matches
 * categoryName. On OK it collects the ticked categories plus any typed new name. It then either
 * moves the first source or inserts all of the sources.
 */
package com.bridatra.palabre.ui.dialog;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v7.app.AlertDialog;
import android.text.TextUtils;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;

import com.bridatra.palabre.R;
import com.bridatra.palabre.core.ArticleState;
import com.bridatra.palabre.data.Category2;
import com.bridatra.palabre.data.SelectableCategory;
import com.bridatra.palabre.data.Source2;
import com.bridatra.palabre.ui.adapter.CategoryChooserAdapter;
import com.bridatra.palabre.util.FeedUtils;
import com.bridatra.palabre.util.ThemeColors;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * Chooses the categories of one or more sources, or names a new one. New sources are added to them; a source
 * whose categories are being edited (selected ids given) is moved to them.
 */
public class AddSourceDialog extends DialogFragment {

    /**
     * Starts empty, and setSource and setSources each replace it rather than append to it.
     */
    private List<Source2> sources = new ArrayList<>();
    private List<Category2> categories;
    private Set<Long> selectedIds;
    private String categoryName;

    public static AddSourceDialog newInstance() {
        return new AddSourceDialog();
    }

    public void setSource(Source2 source) {
        sources = new ArrayList<>();
        sources.add(source);
    }

    public void setSources(List<Source2> sources) {
        this.sources = sources;
    }

    public void setCategories(List<Category2> categories) {
        this.categories = categories;
    }

    public void setSelectedIds(Set<Long> selectedIds) {
        this.selectedIds = selectedIds;
    }

    public void setCategoryName(String categoryName) {
        this.categoryName = categoryName;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // Falls back to loading the categories itself when the caller gave none.
        if (categories == null)
            categories = FeedUtils.loadCategories(getActivity(), ArticleState.UNREAD, false);
        List<SelectableCategory> selectable = new ArrayList<>();
        boolean named = false;
        for (Category2 category : categories) {
            SelectableCategory item = new SelectableCategory(category);
            // Names match ignoring case, so "news" ticks a category named "News".
            boolean byName = categoryName != null && categoryName.equalsIgnoreCase(category.name);
            item.setSelected(byName || (selectedIds != null && selectedIds.contains(category.id)));
            named |= byName;
            selectable.add(item);
        }
        final CategoryChooserAdapter adapter = new CategoryChooserAdapter(getActivity(), R.layout.category_choser_item, selectable);
        View view = getActivity().getLayoutInflater().inflate(R.layout.dialog_add_source, null);
        ((ListView) view.findViewById(R.id.categories)).setAdapter(adapter);
        final EditText newCategory = (EditText) view.findViewById(R.id.new_category);
        // A name that matches no category is offered in the new-category field instead.
        if (!named && categoryName != null)
            newCategory.setText(categoryName);

        return new AlertDialog.Builder(getActivity(), ThemeColors.isDarkTheme(getActivity())
                ? R.style.AppCompatAlertDialogStyleDark : R.style.AppCompatAlertDialogStyle)
                .setTitle(R.string.add_source_title)
                .setView(view)
                .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Ticked ids are matched against the dialog's category list, so only
                        // categories from that list are picked.
                        Set<Category2> chosen = new HashSet<>();
                        Set<Long> ids = adapter.getSelectedIds();
                        for (Category2 category : categories) {
                            if (ids.contains(category.id))
                                chosen.add(category);
                        }
                        // A blank or whitespace-only name adds nothing. Otherwise a new category
                        // with only its name set joins the chosen set.
                        String name = newCategory.getText().toString().trim();
                        if (!TextUtils.isEmpty(name)) {
                            Category2 category = new Category2();
                            category.name = name;
                            chosen.add(category);
                        }
                        // A non-null selectedIds, even an empty one, means editing: only the first
                        // source is used and moved. Otherwise every source is inserted into the
                        // chosen categories.
                        if (selectedIds != null)
                            FeedUtils.addSourceToCategories(getActivity(), sources.get(0), chosen);
                        else
                            FeedUtils.insertSources(getActivity(), sources, chosen);
                    }
                })
                .setNegativeButton(R.string.cancel, null)
                .create();
    }
}
