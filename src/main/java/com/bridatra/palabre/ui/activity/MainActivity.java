package com.bridatra.palabre.ui.activity;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.support.v7.app.AppCompatActivity;

/**
 * The phone's main screen.
 */
public class MainActivity extends AppCompatActivity {

    public static final String TAG = "MainActivity";

    /** Opens the main screen with the given article opened (palabre://popular/&lt;id&gt;). */
    public static Intent newIntent(Context context, long articleId) {
        Intent intent = new Intent(context, MainActivity.class);
        intent.setAction(Intent.ACTION_VIEW);
        intent.setData(Uri.parse("palabre://popular/" + articleId));
        return intent;
    }

    public static Intent createOpenIntent(Context context, long articleId) {
        return newIntent(context, articleId);
    }

    public static Intent getArticleIntent(Context context, long articleId) {
        return newIntent(context, articleId);
    }
}
