/*
 * Makes square initials avatars for a name off the main thread and hands each result to a callback
 * on the main thread. loadAvatar queues a task on the one shared pool. That task returns a
 * placeholder for an empty name, reuses a PNG cached under the files directory keyed by the name's
 * MD5, or else picks colours from the hash, draws up to two initials, saves the PNG and delivers
 * it. Every path ends in deliverBitmap, which posts to the handler the constructor binds to the
 * main looper.
 */
package com.bridatra.palabre.util;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

import com.bridatra.palabre.R;
import com.bridatra.palabre.api.util.CharUtils;
import com.bridatra.palabre.common.Md5Utils;

import java.io.File;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

public class AvatarGenerator {
    /**
     * Pool size is set from the processor count when the class loads. Core and maximum size are
     * both this value.
     */
    private static int threadCount = Runtime.getRuntime().availableProcessors();

    private static final TimeUnit keepAliveUnit = TimeUnit.SECONDS;

    private static final String TAG = "aa";

    private static Handler mainHandler;

    /**
     * Characters that end a word. The character after one of these becomes the next initial.
     */
    private static char[] SEPARATORS = new char[]{' ', '-', '_', '.', '!', '?', '|', ':', '#', '/', '\\', '(', ')', '[', ']', '{', '}', '&', ';', '®'};

    private final BlockingQueue<Runnable> workQueue;

    private final ThreadPoolExecutor executor;

    private static final AvatarGenerator INSTANCE = new AvatarGenerator();

    public interface Callback {
        void onBitmapReady(Bitmap bitmap);
    }

    private AvatarGenerator() {
        mainHandler = new Handler(Looper.getMainLooper());

        workQueue = new LinkedBlockingQueue<>();

        // Because the LinkedBlockingQueue is unbounded, tasks beyond threadCount wait in the queue
        // instead of starting more threads.
        executor = new ThreadPoolExecutor(threadCount, threadCount, 1, keepAliveUnit, workQueue);
    }

    public static void loadAvatar(final Context context,
                                  final String name,
                                  final Callback callback) {
        INSTANCE.executor.execute(new Runnable() {
            @Override
            public void run() {
                if (TextUtils.isEmpty(name)) {
                    deliverBitmap(callback, BitmapFactory.decodeResource(context.getResources(), R.drawable.placeholder));
                    return;
                }

                // Filename of the generated image
                final String md5 = Md5Utils.md5(name);
                String storagePath = context.getFilesDir().getPath() + File.separator + "sourceinitials";
                // The same name always maps to the same file, so a later call for it decodes the
                // saved image instead of drawing again.
                File cachedImage = new File(storagePath + File.separator + md5 + ".png");

                if (cachedImage.exists()) {
                    deliverBitmap(callback, BitmapFactory.decodeFile(cachedImage.getPath()));
                    return;
                }

                // The first four hex digits of the hash give a number from 0 to 65535, which picks
                // the colour pair.
                final long selector = Long.parseLong(md5.substring(0, 4), 16);

                // Get the colors
                String[] colors = context.getResources().getStringArray(R.array.material_color_identifiers);
                String[] tints = context.getResources().getStringArray(R.array.material_tint_identifiers);

                // gradient runs from 0 to 1. With ten colours and selector 32768 it is about 0.5,
                // giving index 5. At 65535 the product equals the length, which Math.min clamps to
                // the last index.
                float gradient = (float)selector / (float)0xffff;

                int colourIndex = Math.min(colors.length - 1, (int)((float)colors.length * gradient));
                int tintIndex = Math.min(tints.length - 1, (int)((float)tints.length * gradient));

                String colour = colors[colourIndex];
                String tint = tints[tintIndex];

                // Colours are looked up by composed resource names, so every colour and tint pair
                // in the arrays needs both a background and a text colour resource.
                int background = context.getResources().getColor(
                        ViewUtils.getResourceId(context, "color", "material_color_" + colour + "_" + tint));

                int foreground = context.getResources().getColor(ViewUtils.getResourceId(context, "color", "material_text_color_" + colour + "_" + tint));

                // Build up to two initials from the name
                String label = "";
                boolean takeNext = false;

                // A leading separator adds nothing itself but makes the next character an initial.
                if (!CharUtils.contains(name.charAt(0), SEPARATORS)) {
                    label += name.charAt(0);
                } else {
                    takeNext = true;
                }

                // Iterate over all the other characters
                for (int i = 1; i < name.length(); ++i) {
                    char letter = name.charAt(i);

                    // Any uppercase letter counts as an initial, so "Le Monde" gives L, then M at
                    // the capital, and stops at two.
                    if (Character.isUpperCase(name.codePointAt(i))) {
                        label += letter;
                        takeNext = false;
                        if (label.length() == 2) {
                            break;
                        }
                    }

                    // For "bbc news" the space sets takeNext, so n follows b and the label becomes
                    // BN after upper-casing.
                    if (CharUtils.contains(letter, SEPARATORS)) {
                        // Set the flag and continue
                        takeNext = true;
                    } else if (takeNext) {
                        label += letter;
                        takeNext = false;

                        if (label.length() == 2) {
                            break;
                        }
                    }
                }

                label = label.toUpperCase();

                final int resolution = ViewUtils.dpToPx(context, 62);

                // Create a bitmap and load it with colour
                final Bitmap bitmap = Bitmap.createBitmap(resolution, resolution, Bitmap.Config.ARGB_8888);

                final Canvas canvas = new Canvas(bitmap);
                final Paint paint = new Paint();

                // Fill the background
                paint.setColor(background);
                canvas.drawRect(0, 0, resolution, resolution, paint);

                // Draw the initials
                paint.reset();
                paint.setColor(foreground);
                paint.setTextSize(ViewUtils.dpToPx(context, 32));

                final int px = resolution / 2;
                final int py = resolution / 2;

                final Rect textBounds = new Rect();
                paint.getTextBounds(label, 0, label.length(), textBounds);

                // Subtracting the text bounds' exact centre from the bitmap centre puts the visual
                // centre of the initials in the middle of the square.
                final float textX = px - textBounds.exactCenterX();
                final float textY = py - textBounds.exactCenterY();

                canvas.drawText(label, textX, textY, paint);

                // The directory is created before saving, and the bitmap is delivered only after
                // the file is written.
                new File(storagePath).mkdirs();
                FileUtils2.saveBitmap(bitmap, cachedImage.getPath());
                deliverBitmap(callback, bitmap);
            }
        });
    }

    /**
     * Posting to the main looper makes the callback always run on the main thread, including for
     * the placeholder and cached paths.
     */
    private static void deliverBitmap(final Callback callback, final Bitmap bitmap) {
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                callback.onBitmapReady(bitmap);
            }
        });
    }
}
