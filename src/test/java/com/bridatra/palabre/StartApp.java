package com.bridatra.palabre;

import android.app.Activity;
import android.content.ContentUris;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.bridatra.palabre.core.event.RefreshRegistrationEvent;
import com.bridatra.palabre.core.feed.Feed;
import com.bridatra.palabre.core.feed.FeedParser;
import com.bridatra.palabre.extension.ExtensionComponents;
import com.bridatra.palabre.provider.category.CategoryContentValues;
import com.bridatra.palabre.provider.source.SourceContentValues;
import com.bridatra.palabre.provider.sourcecategory.SourceCategoryContentValues;
import com.bridatra.palabre.stubs.FeedlyServer;
import com.bridatra.palabre.stubs.PalabreApiServer;
import com.bridatra.palabre.sync.RefreshManager;
import com.bridatra.palabre.testing.FeedServer;

import okhttp3.mockwebserver.MockWebServer;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import java.io.FileOutputStream;
import java.io.OutputStream;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;

import static org.robolectric.Shadows.shadowOf;

/**
 * The start command (README): Robolectric hosts the app. The real application starts from the manifest, then the
 * launcher activity opens (with the stand-in servers up), or the one that the intent given as system properties opens (intent.action, intent.data,
 * intent.component, intent.extras as key=value,key=value), and the view showing the text given as click is tapped.
 * The looper is settled, a screenshot is written to the
 * file named by screenshot (default target/screen.png) and the screen's texts are printed.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {
    private static final String RSS = "com.bridatra.palabre.provider.rss";

    /** The stand-in servers of stubs/ are up, and the app's settings point at them, unless they point elsewhere. */
    @BeforeClass
    public static void startServers() throws Exception {
        if (System.getProperty("palabre.feedly.baseUrl") == null) {
            FeedlyServer feedly = new FeedlyServer();
            feedly.start(0);
            System.setProperty("palabre.feedly.baseUrl", feedly.getBaseUrl());
        }
        if (System.getProperty("palabre.api.baseUrl") == null) {
            PalabreApiServer api = new PalabreApiServer();
            api.start(0);
            System.setProperty("palabre.api.baseUrl", api.getBaseUrl());
        }
    }

    /**
     * Property seed, e.g. News/rss2.xml,Nature/atom.xml: each test feed file (src/test/resources/feeds) is served from
     * a loopback server and added to the RSS account as a source of its category, under the feed's title, and the app
     * refreshes them.
     */
    private static void seed(Context app, String seed) throws Exception {
        MockWebServer server = FeedServer.start();
        PalabreApplication.setCurrentExtension(ExtensionComponents.RSS);
        Map<String, Long> categories = new LinkedHashMap<>();
        for (String pair : seed.split(",")) {
            String[] parts = pair.split("/", 2);
            if (!categories.containsKey(parts[0]))
                categories.put(parts[0], ContentUris.parseId(new CategoryContentValues().setTitle(parts[0])
                        .setOrderIndex(categories.size()).insert(RSS, app.getContentResolver())));
            final CompletableFuture<Feed> feed = new CompletableFuture<>();
            FeedParser.fetchFeed(server.url("/" + parts[1]).toString(), false, new FeedParser.FeedCallback() {
                public void onSuccess(Feed f) { feed.complete(f); }
                public void onError(Exception e) { feed.completeExceptionally(e); }
            });
            long source = ContentUris.parseId(new SourceContentValues().setTitle(feed.get(20, TimeUnit.SECONDS).title)
                    .setDataUrl(server.url("/" + parts[1]).toString()).setUrl(server.url("/").toString()).insert(RSS, app.getContentResolver()));
            new SourceCategoryContentValues().setSourceId(source).setCategoryId(categories.get(parts[0])).insert(RSS, app.getContentResolver());
        }
        final CompletableFuture<Boolean> refreshed = new CompletableFuture<>();
        RefreshManager.getInstance().startRefresh(app, refreshed::complete, RefreshRegistrationEvent.RefreshType.OTHER);
        System.out.println("Seeded " + categories.keySet() + "; refreshed: " + refreshed.get(60, TimeUnit.SECONDS));
    }

    @Test
    public void start() throws Exception {
        Context app = RuntimeEnvironment.getApplication();
        if (System.getProperty("seed") != null)
            seed(app, System.getProperty("seed"));
        // The screen's size and other resource qualifiers (e.g. w720dp-h640dp): property qualifiers.
        if (System.getProperty("qualifiers") != null)
            RuntimeEnvironment.setQualifiers(System.getProperty("qualifiers"));
        Intent intent = new Intent(System.getProperty("intent.action", Intent.ACTION_MAIN));
        if (System.getProperty("intent.data") != null)
            intent.setData(Uri.parse(System.getProperty("intent.data")));
        if (System.getProperty("intent.component") != null)
            intent.setClassName(app, System.getProperty("intent.component"));
        else if (intent.getData() == null)
            intent.addCategory(Intent.CATEGORY_LAUNCHER);
        intent.setPackage(app.getPackageName());
        for (String extra : System.getProperty("intent.extras", "").split(",")) {
            String[] pair = extra.split("=", 2);
            // A value may name its type: long:5, int:5, bool:true; any other value is a string.
            if (pair.length == 2 && pair[1].startsWith("long:"))
                intent.putExtra(pair[0], Long.parseLong(pair[1].substring(5)));
            else if (pair.length == 2 && pair[1].startsWith("int:"))
                intent.putExtra(pair[0], Integer.parseInt(pair[1].substring(4)));
            else if (pair.length == 2 && pair[1].startsWith("bool:"))
                intent.putExtra(pair[0], Boolean.parseBoolean(pair[1].substring(5)));
            else if (pair.length == 2)
                intent.putExtra(pair[0], pair[1]);
        }
        ResolveInfo info = app.getPackageManager().resolveActivity(intent, 0);
        Activity activity = Robolectric.buildActivity(Class.forName(info.activityInfo.name).asSubclass(Activity.class), intent).setup().get();
        settle();
        // An activity that hands over to another one at its start (a first run's welcome flow, say) is followed.
        for (int hop = 0; hop < 3 && activity.isFinishing(); hop++) {
            Intent next = shadowOf(activity).getNextStartedActivity();
            if (next == null)
                break;
            activity = Robolectric.buildActivity(Class.forName(next.getComponent().getClassName()).asSubclass(Activity.class), next).setup().get();
            settle();
        }
        View root = activity.getWindow().getDecorView();
        // A view to tap before the screenshot, named by its text or description (a tab, the drawer's button): property click.
        if (System.getProperty("click") != null) {
            findByText(root, System.getProperty("click")).performClick();
            // Animations the tap starts (a pager's scroll) run on the clock: let it run.
            shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(2));
            settle();
        }
        Bitmap screen = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        // Views that move on drawing (a tab strip following its pager) are drawn once before the screenshot.
        root.draw(new Canvas(screen));
        settle();
        root.draw(new Canvas(screen));
        String file = System.getProperty("screenshot", "target/screen.png");
        try (OutputStream out = new FileOutputStream(file)) {
            screen.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Opened " + activity.getClass().getName() + "; screenshot: " + file);
        printTexts(root, "");
    }

    private static void settle() throws InterruptedException {
        // Loaders and other work run on background threads and post back to the main looper.
        for (int i = 0; i < 30; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(100);
        }
    }

    private static View findByText(View view, String text) {
        if (view instanceof TextView && text.equalsIgnoreCase(((TextView) view).getText().toString())
                || text.equalsIgnoreCase(String.valueOf(view.getContentDescription())))
            return view;
        if (view instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                View found = findByText(((ViewGroup) view).getChildAt(i), text);
                if (found != null)
                    return found;
            }
        return null;
    }

    private static void printTexts(View view, String indent) {
        if (view.getVisibility() != View.VISIBLE)
            return;
        if (view instanceof TextView && ((TextView) view).getText().length() > 0)
            System.out.println(indent + ((TextView) view).getText());
        if (view instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
                printTexts(((ViewGroup) view).getChildAt(i), indent + "  ");
    }
}
