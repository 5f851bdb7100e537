/*
 * Rebuilds the launcher's dynamic shortcuts from the stored keywords queried with the NOTIFY type.
 * Each shortcut opens MainActivity with that keyword's URI. updateShortcuts returns at once below
 * API 25. Otherwise it runs the query and replaces the shortcuts on a new thread.
 */
package com.bridatra.palabre.util;

import android.annotation.TargetApi;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ShortcutInfo;
import android.content.pm.ShortcutManager;
import android.graphics.drawable.Icon;
import android.os.Build;

import com.bridatra.palabre.R;
import com.bridatra.palabre.provider.widgets.keyword.KeywordCursor;
import com.bridatra.palabre.provider.widgets.keyword.KeywordQuery;
import com.bridatra.palabre.provider.widgets.keyword.KeywordType;
import com.bridatra.palabre.provider.widgets.keyword.KeywordUris;
import com.bridatra.palabre.ui.activity.MainActivity;

import java.util.ArrayList;
import java.util.List;

public class ShortcutHelper {

    @TargetApi(Build.VERSION_CODES.N_MR1)
    public static void updateShortcuts(final Context context) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.N_MR1) {
            return;
        }
        new Thread(new Runnable() {
            @Override
            public void run() {
                List<ShortcutInfo> shortcuts = new ArrayList<>();
                shortcuts.addAll(buildShortcuts(context));
                ShortcutManager shortcutManager = context.getSystemService(ShortcutManager.class);
                // All existing dynamic shortcuts are removed first, so keywords deleted since the
                // last call lose their shortcuts.
                shortcutManager.removeAllDynamicShortcuts();
                // When the keywords exceed the per-activity maximum, only the first max are
                // kept. For example, with a max of 5 and 7 keywords, 5 shortcuts are set.
                shortcutManager.setDynamicShortcuts(shortcuts.size() > shortcutManager.getMaxShortcutCountPerActivity() ? shortcuts.subList(0, shortcutManager.getMaxShortcutCountPerActivity()) : shortcuts);
            }
        }).start();
    }

    @TargetApi(Build.VERSION_CODES.N_MR1)
    private static List<ShortcutInfo> buildShortcuts(Context context) {
        final List<ShortcutInfo> shortcuts = new ArrayList<>();
        KeywordQuery selection = new KeywordQuery();
        selection.setType(KeywordType.NOTIFY);
        // The "type DESC" sort sets the order of the list, and that order decides which keywords
        // survive the per-activity cap in updateShortcuts.
        KeywordCursor keywordCursor = selection.query(context.getContentResolver(), KeywordUris.CONTENT_URI, "type DESC");

        while (keywordCursor.moveToNext()) {
            Intent intent = new Intent(context, MainActivity.class);
            intent.setAction(Intent.ACTION_VIEW);
            intent.setData(ShareIntents.getKeywordUri(String.valueOf(keywordCursor.getId())));
            String keyword = keywordCursor.getKeyword();
            // The id is "keyword_" plus the row id, so each shortcut is unique and keeps the same
            // id across rebuilds. The short and long labels use the same formatted string.
            shortcuts.add(new ShortcutInfo.Builder(context, "keyword_" + keywordCursor.getId())
                    .setShortLabel(context.getString(R.string.keyword_name, keyword))
                    .setLongLabel(context.getString(R.string.keyword_name, keyword))
                    .setIcon(Icon.createWithResource(context, R.drawable.ic_shortcut_keyword))
                    .setIntent(intent)
                    .build());
        }
        keywordCursor.close();
        return shortcuts;
    }

}
