/*
 * Robolectric tests that drive the watch app by putting a DataLayer into the application's static
 * googleApiClient before the activity and listener service start. Each test feeds the service
 * /REFRESH messages or data items, then checks the pager screens and the messages the watch sends
 * back through the layer. start sets the client before the activity is built, and stop clears it
 * only after the activity is destroyed. refresh and page run the main looper so that posted UI
 * work is done before the assertions.
 */
package com.bridatra.palabre;

import android.app.Fragment;
import android.content.Intent;
import android.graphics.Bitmap;
import android.support.wearable.activity.ConfirmationActivity;
import android.support.wearable.view.GridViewPager;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.bridatra.palabre.common.DataLayer;
import com.bridatra.palabre.core.utils.FileUtils;
import com.bridatra.palabre.service.WearableMessageListenerServiceWear;
import com.bridatra.palabre.ui.activity.MainActivity;
import com.bridatra.palabre.ui.fragment.ArticleTitleFragment;
import com.google.android.gms.wearable.Asset;
import com.google.android.gms.wearable.PutDataMapRequest;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.time.Duration;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The watch app as the phone's messages and data items reach it through the data layer. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class WatchTest {
    /**
     * Must match the image of the first article in articles.json, since the test looks for it in
     * the sent messages and in the stored file path.
     */
    private static final String IMAGE = "http://127.0.0.1:1/alps.png";
    /**
     * Records each sent message in messages and serves asset bytes from assets; the activity and
     * the service share it through the static field.
     */
    private final DataLayer layer = new DataLayer();
    private ActivityController<MainActivity> controller;
    private WearableMessageListenerServiceWear service;

    @Before
    public void start() throws Exception {
        // Set before buildActivity, so the request the activity sends on start reaches layer and
        // becomes messages.get(0).
        setClient(layer);
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        service = Robolectric.buildService(WearableMessageListenerServiceWear.class).create().get();
    }

    @After
    public void stop() throws Exception {
        // The activity is destroyed before the field is cleared, so its lifecycle callbacks still
        // find the client; clearing it keeps the static value from carrying into the next test.
        controller.pause().stop().destroy();
        setClient(null);
    }

    /**
     * The field is static, so null is passed as the target object.
     */
    private static void setClient(Object client) throws Exception {
        Field field = PalabreWearApplication.class.getDeclaredField("googleApiClient");
        field.setAccessible(true);
        field.set(null, client);
    }

    private void refresh(byte[] articles) {
        service.onMessageReceived(DataLayer.message("/REFRESH", articles));
        // idleFor moves the clock forward one second, so delayed posts run as well as immediate
        // ones before the caller asserts.
        shadowOf(getMainLooper()).idleFor(Duration.ofSeconds(1));
    }

    /**
     * Idling lets the adapter attach the fragment for the selected page, which the lookup by the
     * pager's id is then relied on to return.
     */
    private View page(int row, int column) {
        ((GridViewPager) controller.get().findViewById(R.id.pager)).setCurrentItem(row, column);
        shadowOf(getMainLooper()).idle();
        Fragment fragment = controller.get().getFragmentManager().findFragmentById(R.id.pager);
        return fragment.getView();
    }

    private static byte[] articles() throws Exception {
        try (InputStream in = WatchTest.class.getResourceAsStream("/articles.json")) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[4096];
            // read returns -1 at the end of the stream, and the loop stops on 0 as well.
            for (int n; (n = in.read(buffer)) > 0; ) {
                out.write(buffer, 0, n);
            }
            return out.toByteArray();
        }
    }

    @Test
    public void asksForArticlesShowsThemAndTheirImageFromThePhone() throws Exception {
        assertEquals("/REFRESH_NEEDED ", layer.messages.get(0));
        refresh(articles());

        assertEquals(View.GONE, controller.get().findViewById(R.id.loader).getVisibility());
        assertTrue(controller.get().getFragmentManager().findFragmentById(R.id.pager) instanceof ArticleTitleFragment);
        View title = page(0, 0);
        assertEquals("Night trains return to the Alps", ((TextView) title.findViewById(R.id.article_title)).getText().toString());
        assertTrue(layer.messages.contains("/GET_BITMAP " + IMAGE));

        ByteArrayOutputStream png = new ByteArrayOutputStream();
        Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, png);
        layer.assets.put("digest1", png.toByteArray());
        PutDataMapRequest item = PutDataMapRequest.create("/BITMAP");
        item.getDataMap().putAsset("bitmap", Asset.createFromRef("digest1"));
        item.getDataMap().putString("url", IMAGE);
        // The item is delivered from another thread and joined; the looper is then idled so that
        // any UI update the listener posts to the main thread runs before the checks.
        Thread listener = new Thread(() -> service.onDataChanged(layer.received(item.asPutDataRequest())));
        listener.start();
        listener.join();
        shadowOf(getMainLooper()).idle();

        // The asset bytes must be written unchanged to the path FileUtils derives from the image
        // URL.
        assertArrayEquals(png.toByteArray(), Files.readAllBytes(Paths.get(FileUtils.getPathForImage(service, IMAGE))));
        assertNotNull(((ImageView) title.findViewById(R.id.article_image)).getDrawable());
        assertEquals("A comet brighter than expected",
                ((TextView) page(1, 0).findViewById(R.id.article_title)).getText().toString());
    }

    @Test
    public void markPagesSendTheMarkToThePhone() throws Exception {
        refresh(articles());

        // Clicking columns 2 and 3 of row 0 must send the read and saved marks for article 1, and
        // the save also opens ConfirmationActivity.
        page(0, 2).performClick();
        page(0, 3).performClick();
        shadowOf(getMainLooper()).idle();

        assertTrue(layer.messages.contains("/MARK_AS_READ 1"));
        assertTrue(layer.messages.contains("/MARK_AS_SAVED 1"));
        Intent confirmation = shadowOf(controller.get()).getNextStartedActivity();
        assertEquals(ConfirmationActivity.class.getName(), confirmation.getComponent().getClassName());
        assertEquals("Save for later", confirmation.getStringExtra(ConfirmationActivity.EXTRA_MESSAGE));
    }

    @Test
    public void theScreenIsRebuiltOnATitleOrAMarkPage() throws Exception {
        // The activity is recreated once with a title page (column 0) selected and once with a
        // mark page (column 2), with a refresh before each, and must still show the first title
        // afterwards.
        for (int column : new int[]{0, 2}) {
            refresh(articles());
            page(0, column);
            controller.recreate();
        }
        refresh(articles());
        assertEquals("Night trains return to the Alps", ((TextView) page(0, 0).findViewById(R.id.article_title)).getText().toString());
    }

    @Test
    public void emptyListShowsTheEmptyView() {
        // An empty JSON array must hide the loader and show the empty view.
        refresh("[]".getBytes());

        assertEquals(View.GONE, controller.get().findViewById(R.id.loader).getVisibility());
        assertEquals(View.VISIBLE, controller.get().findViewById(R.id.empty_view).getVisibility());
    }
}
