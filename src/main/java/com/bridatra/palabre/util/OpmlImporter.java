/*
 * Reads an OPML outline file into categories of feed sources. After the user confirms in a dialog,
 * it writes them into the category, source and source-category tables through the content resolver
 * on a background thread. importOpml turns the URI into a local path, calls parseOpml, and counts
 * the feeds for the confirmation message. The worker thread reuses existing categories by title
 * and existing sources by feed URL, then links each source to its category. It then asks FeedUtils
 * to resolve source images and stores each icon URL as it arrives, posting refresh events on the
 * default EventBus.
 */
package com.bridatra.palabre.util;

import android.app.AlertDialog;
import android.content.ContentUris;
import android.content.Context;
import android.content.DialogInterface;
import android.net.Uri;
import android.support.annotation.Nullable;
import android.widget.Toast;

import com.bridatra.palabre.R;
import com.bridatra.palabre.core.event.RefreshRegistrationEvent;
import com.bridatra.palabre.core.palabreapi.data.SourceImage;
import com.bridatra.palabre.data.Category2;
import com.bridatra.palabre.data.Source2;
import com.bridatra.palabre.provider.category.CategoryColumns;
import com.bridatra.palabre.provider.category.CategoryContentValues;
import com.bridatra.palabre.provider.category.CategoryCursor;
import com.bridatra.palabre.provider.category.CategorySelection;
import com.bridatra.palabre.provider.sourcecategory.SourceCategoryContentValues;
import com.bridatra.palabre.provider.sourcecategory.SourceCategoryContract;
import com.bridatra.palabre.provider.source.SourceColumns;
import com.bridatra.palabre.provider.source.SourceContentValues;
import com.bridatra.palabre.provider.source.SourceCursor;
import com.bridatra.palabre.provider.source.SourceSelection;

import java.io.File;
import java.io.FileNotFoundException;
import java.util.ArrayList;
import java.util.List;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.greenrobot.eventbus.EventBus;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

public class OpmlImporter {

    private static final String TAG = OpmlImporter.class.getSimpleName();

    /**
     * Maps one outline element to a source: title becomes name, htmlUrl goes into description and
     * xmlUrl into siteUrl. The importer later stores siteUrl as the data URL, which it uses to
     * find duplicates, and stores description as the source URL. Under the DOM getAttribute
     * contract, a missing attribute gives an empty string.
     */
    private static Source2 parseFeed(Element item) {
        Source2 source = new Source2();
        source.name = item.getAttribute("title");
        source.description = item.getAttribute("htmlUrl");
        source.siteUrl = item.getAttribute("xmlUrl");
        return source;
    }

    /**
     * Only the direct children of body and their direct children are read. A top-level outline of
     * type "rss" goes into a trailing "Uncategorized" category. Any other top-level element
     * becomes a category, and its direct "rss" children become its sources. Example: a body
     * holding feed A and folder News with feeds B and C gives [News{B,C}, Uncategorized{A}].
     */
    @Nullable
    public static List<Category2> parseOpml(String path) {
        List<Category2> categories = new ArrayList<>();
        Category2 uncategorizedCategory = new Category2();
        List<Source2> uncategorizedSources = new ArrayList<>();
        try {
            File file = new File(path);
            DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
            // the file is picked by the user: external entities are not resolved
            try {
                factory.setFeature("http://xml.org/sax/features/external-general-entities", false);
                factory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
            } catch (ParserConfigurationException ignored) {
                // the platform parser doesn't support these features
            }
            Document doc = factory.newDocumentBuilder().parse(file);
            doc.getDocumentElement().normalize();
            Node body = doc.getElementsByTagName("body").item(0);
            // Whitespace text nodes between outlines are skipped by the element-type check below.
            for (int i = 0; i < body.getChildNodes().getLength(); i++) {
                Node node = body.getChildNodes().item(i);
                if (node.getNodeType() == Node.ELEMENT_NODE) {
                    Element element = (Element) node;
                    if (((Element) node).getAttribute("type").equals("rss")) {
                        uncategorizedSources.add(parseFeed(element));
                    } else {
                        Category2 category = new Category2();
                        category.name = element.getAttribute("title");
                        category.sources = new ArrayList<>();
                        for (int j = 0; j < element.getChildNodes().getLength(); j++) {
                            Node n = element.getChildNodes().item(j);
                            // The type must equal "rss" exactly, so outlines of other types and
                            // outlines nested deeper inside a folder are dropped.
                            if (n.getNodeType() == Node.ELEMENT_NODE && ((Element) n).getAttribute("type").equals("rss")) {
                                Element e = (Element) n;
                                Source2 source = parseFeed(e);
                                category.sources.add(source);
                            }
                        }
                        categories.add(category);
                    }
                }
            }
            // Uncategorized is appended even when it holds no sources, so a successful parse
            // always returns at least one category.
            uncategorizedCategory.sources.addAll(uncategorizedSources);
            uncategorizedCategory.name = "Uncategorized";
            categories.add(uncategorizedCategory);
            return categories;
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    public static void importOpml(Context context, Uri uri) {
        List<Category2> categories = null;
        // For this one provider authority, the content is copied to a file in the app's files
        // area, parsed, and then deleted. Any other URI is turned into a file path by FileUtils2.
        // If the stream cannot be opened, categories stays null and the invalid-file toast is
        // shown.
        if ("com.google.android.apps.docs.storage".equals(uri.getAuthority())) {
            try {
                String path = context.getFilesDir().getPath() + "import.opml";
                FileUtils2.copyStreamToFile(context.getContentResolver().openInputStream(uri), path);
                categories = parseOpml(path);
                // The copy is deleted only after parsing, because parseOpml has already built the
                // whole list in memory by then.
                new File(path).delete();
            } catch (FileNotFoundException e) {
                e.printStackTrace();
            }
        } else {
            categories = parseOpml(FileUtils2.getFilePath(context, uri));
        }
        if (categories != null) {
            // Counts feeds across all categories, including Uncategorized, for the confirmation
            // text. For example, [News{B,C}, Uncategorized{A}] is reported as 2 categories and 3
            // feeds.
            int count = 0;
            for (Category2 category: categories) {
                count += category.sources.size();
            }
            // A final reference is needed so the anonymous listener and the thread can capture the
            // list.
            final List<Category2> categoriesCopy = categories;
            AlertDialog.Builder builder = new AlertDialog.Builder(context,
                    ThemeColors.isDarkTheme(context) ? R.style.AppCompatAlertDialogStyleDark : R.style.AppCompatAlertDialogStyle);
            builder
                .setIcon(ThemeColors.isDarkTheme(context) ? R.drawable.ic_report_dark : R.drawable.ic_report)
                .setTitle(R.string.import_opml)
                .setMessage(context.getString(R.string.import_opml_confirmation, categories.size(), count))
                .setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // The database work starts only when the user confirms, and it runs on a
                        // named thread away from the UI thread. The negative button does nothing.
                        new Thread(new Runnable() {
                            @Override
                            public void run() {
                                // Determine current order index
                                CategorySelection selection = new CategorySelection();
                                // The sort clause with LIMIT 1 returns only the highest existing
                                // order_index. New categories are numbered from one past it, or
                                // from 0 when the table is empty; for example, a maximum of 4
                                // gives 5, 6 and so on.
                                CategoryCursor cursor = new CategoryCursor(selection.query(context.getContentResolver(), new String[]{"order_index"}, "order_index DESC LIMIT 1"));
                                int currentOrderIndex = 0;
                                if (cursor.getCount() > 0) {
                                    cursor.moveToNext();
                                    currentOrderIndex = cursor.getOrderIndex() + 1;
                                }
                                cursor.close();

                                for (Category2 category : categoriesCopy) {
                                    // Insert or find category
                                    CategorySelection existingCategorySelection = new CategorySelection();
                                    // Categories are matched by exact title. An imported folder
                                    // whose title matches an existing category merges into that
                                    // category and keeps its place in the order.
                                    existingCategorySelection.whereTitle(new String[]{category.name});
                                    CategoryCursor existingCategoryCursor = new CategoryCursor(context.getContentResolver().query(CategoryColumns.getContentUri(), new String[]{"_id"}, existingCategorySelection.getSelection(), existingCategorySelection.getSelectionArgs(), ""));
                                    long categoryId;
                                    if (existingCategoryCursor.getCount() > 0) {
                                        existingCategoryCursor.moveToNext();
                                        categoryId = existingCategoryCursor.getId();
                                    } else {
                                        CategoryContentValues values = new CategoryContentValues();
                                        values.setTitle(category.name);
                                        // The counter advances only for inserted categories, so
                                        // reused categories leave no gaps in the new numbering.
                                        values.setOrderIndex(currentOrderIndex++);
                                        categoryId = ContentUris.parseId(context.getContentResolver().insert(CategoryColumns.getContentUri(), values.getValues()));
                                    }
                                    existingCategoryCursor.close();

                                    for (Source2 source : category.sources) {
                                        // Insert or find source
                                        SourceSelection existingSourceSelection = new SourceSelection();
                                        // Sources are matched by feed URL. A feed that already
                                        // exists, or that appears in several folders, is inserted
                                        // once and only linked again.
                                        existingSourceSelection.whereDataUrl(new String[]{source.siteUrl});
                                        SourceCursor existingSourceCursor = new SourceCursor(context.getContentResolver().query(SourceColumns.getContentUri(), new String[]{"_id"}, existingSourceSelection.getSelection(), existingSourceSelection.getSelectionArgs(), ""));

                                        long sourceId;
                                        if (existingSourceCursor.getCount() > 0) {
                                            existingSourceCursor.moveToNext();
                                            sourceId = existingSourceCursor.getId();
                                        } else {
                                            SourceContentValues values = new SourceContentValues();
                                            values.setTitle(source.name);
                                            values.setDataUrl(source.siteUrl);
                                            values.setUrl(source.description);
                                            sourceId = ContentUris.parseId(context.getContentResolver().insert(SourceColumns.getContentUri(), values.getValues()));
                                        }
                                        existingSourceCursor.close();

                                        // Create relation source - category
                                        SourceCategoryContentValues ipdtValues = new SourceCategoryContentValues();
                                        ipdtValues.setCategoryId(categoryId);
                                        ipdtValues.setSourceId(sourceId);
                                        // A link row is inserted for every source of the category,
                                        // whether the source and category were just created or
                                        // already existed.
                                        context.getContentResolver().insert(SourceCategoryContract.getContentUri(), ipdtValues.getValues());
                                    }
                                }

                                // Flattens the sources of every category for image resolution; a
                                // feed listed in two folders appears twice.
                                List<Source2> sources = new ArrayList<>();
                                for (Category2 category: categoriesCopy) {
                                    sources.addAll(category.sources);
                                }
                                FeedUtils.resolveSourceImages(sources, new FeedUtils.ImageCallback() {
                                    @Override
                                    public void onEmpty() {
                                    }

                                    @Override
                                    public void onImage(SourceImage image) {
                                        // Each resolved image is matched back to its source row by
                                        // data URL, and only the icon URL is updated. An image
                                        // whose URL matches no row is ignored.
                                        SourceSelection existingSourceSelection = new SourceSelection();
                                        existingSourceSelection.whereDataUrl(new String[] { image.getDataUrl() });
                                        SourceCursor existingSourceCursor = new SourceCursor(context.getContentResolver().query(SourceColumns.getContentUri(), new String[] { "_id" }, existingSourceSelection.getSelection(), existingSourceSelection.getSelectionArgs(), ""));

                                        if (existingSourceCursor.getCount() > 0) {
                                            existingSourceCursor.moveToNext();
                                            long sourceId = existingSourceCursor.getId();
                                            SourceContentValues values = new SourceContentValues();
                                            values.setIconUrl(image.getImageUrl());
                                            context.getContentResolver().update(SourceColumns.getContentUri(), values.getValues(), "_id=?", new String[] { String.valueOf(sourceId) });
                                            // Posted after each icon update so that views pick up
                                            // the new icon.
                                            EventBus.getDefault().post(new RefreshRegistrationEvent(RefreshRegistrationEvent.RefreshType.OTHER));
                                        }
                                        existingSourceCursor.close();
                                    }
                                });
                                // Posted once resolveSourceImages returns, so listeners refresh to
                                // show the newly imported categories and sources.
                                EventBus.getDefault().post(new RefreshRegistrationEvent(RefreshRegistrationEvent.RefreshType.OTHER));
                            }
                        }, "import_from_opml").start();
                    }
            })
                .setNegativeButton(android.R.string.no, null).show();
        } else {
            // Reached when parsing returned null or when the stream copy could not be opened.
            Toast.makeText(context, "Invalid file", Toast.LENGTH_LONG).show();
        }
    }

}
