/*
 * Builds circular and badged bitmaps, renders the share card image, resolves account avatar URLs
 * and maps remote image URLs to files in an images folder under the app's external files
 * directory. A cached image path is the external files dir, then imagesDir, then the SHA-256 hex
 * name plus extension from getImageFileName, so getCachedImageUri, findCachedImage and
 * hasCachedImage all look up the same file for a given URL. circleBadged is the shared drawing
 * routine: createCircleIcon calls it without a badge, and loadCircleImage calls it with a
 * Glide-loaded bitmap once the target view size is known.
 */
package com.bridatra.palabre.util;

import android.content.ComponentName;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Environment;
import android.preference.PreferenceManager;
import android.support.v4.content.FileProvider;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.MimeTypeMap;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.RequestListener;
import com.bumptech.glide.request.target.SizeReadyCallback;
import com.bumptech.glide.request.target.Target;
import com.bridatra.palabre.R;
import com.bridatra.palabre.api.ExtensionAccountInfo;
import com.bridatra.palabre.extensions.ExtensionAccountStore;
import com.bridatra.palabre.extension.ExtensionComponents;
import com.bridatra.palabre.ui.views.SourceView;

import java.io.File;

public class ImageUtils {
    /**
     * Subfolder name used by every cache path builder here; changing it moves where all lookups
     * look.
     */
    public static String imagesDir = "images";

    private final static String TAG = "m";

    public static Bitmap createCircleIcon(Context context, Drawable icon) {
        // Passes a null badge, so the result is only the drawable clipped to a 48dp circle with
        // its faint ring.
        return ImageUtils.circleBadged(null, ViewUtils.dpToPx(context, 48), ViewUtils.dpToPx(context, 48), icon);
    }

    // Transforms rectangular image to Circle
    public static Bitmap circleCrop(Bitmap mBitmap, int width, int height) {

        // The output is sized by the caller, not by the source, and the source bitmap is scaled to
        // fill width by height before clipping. The circle radius is width / 2, so a non-square
        // size gives a circle that fits the width only.
        Bitmap output = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(output);

        final Paint paint = new Paint();
        final Rect targetRect = new Rect(0, 0, width, height);
        final Rect sourceRect = new Rect(0, 0, mBitmap.getWidth(), mBitmap.getHeight());
        paint.setAntiAlias(true);
        canvas.drawARGB(0, 0, 0, 0);
        paint.setColor(0xff424242);

        // Draws outer circle
        canvas.drawCircle(width / 2, height / 2, width / 2, paint);
        // Draws inner bitmap inside circle
        paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));
        // SRC_IN keeps bitmap pixels only where the opaque circle was just drawn, which produces
        // the round crop.
        canvas.drawBitmap(mBitmap, sourceRect, targetRect, paint);

        // Draws outer border
        paint.setAntiAlias(true);
        // The SRC_IN mode is still set, so this ring is drawn only where circle pixels already
        // exist. A stroke width of 0 gives a one-pixel hairline, and the radius is reduced by one
        // to stay inside the bitmap.
        paint.setStrokeWidth(0f);
        paint.setColor(0x33000000);
        paint.setStyle(Paint.Style.STROKE);
        canvas.drawCircle(width / 2, height / 2, width / 2 - 1, paint);
        return output;

    }

    // Transforms rectangular image to Circle with smaller bottom round image
    public static Bitmap circleBadged(Bitmap badge, int width, int height, Drawable mainImage) {

        // The drawable is first rendered into a plain bitmap of the output size so it can be drawn
        // through the SRC_IN paint like any bitmap.
        Bitmap seedBitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        Canvas seedCanvas = new Canvas(seedBitmap);


        mainImage.setBounds(0, 0, width, height);
        mainImage.draw(seedCanvas);

        Bitmap output = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(output);

        final Paint paint = new Paint();
        final Rect targetRect = new Rect(0, 0, width, height);
        final Rect sourceRect = new Rect(0, 0, seedCanvas.getWidth(), seedCanvas.getHeight());
        paint.setAntiAlias(true);
        canvas.drawARGB(0, 0, 0, 0);
        paint.setColor(0xff424242);

        // Draws outer circle
        canvas.drawCircle(width / 2, height / 2, width / 2, paint);
        // Draws inner bitmap inside circle
        paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));
        // Both rectangles span width by height here, so the seed bitmap is copied one to one into
        // the clipped circle.
        canvas.drawBitmap(seedBitmap, targetRect, sourceRect, paint);

        // Draws outer border
        paint.setAntiAlias(true);
        paint.setStrokeWidth(0f);
        paint.setColor(0x33000000);
        paint.setStyle(Paint.Style.STROKE);

        canvas.drawCircle(width / 2, height / 2, width / 2 - 1, paint);

        // Badge diameter is 40 percent of the width, rounded up to an even number so the radius is
        // whole: a 48 px width gives 19.2, which is truncated to 19 and bumped to 20, for a radius
        // of 10.
        int bWidth = (int) (width / 2.5);
        if (bWidth % 2 != 0) {
            bWidth++;
        }
        int bHeight = bWidth;
        int bRadius = bWidth / 2;

        // Created even without a badge, but drawn only when one is given.
        Bitmap badgeSeed = Bitmap.createBitmap(bWidth, bHeight, Bitmap.Config.ARGB_8888);
        Canvas badgeSeedCanvas = new Canvas(badgeSeed);

        if (badge != null) {

            // Clears the SRC_IN mode and stroke style left over from the main circle before the
            // badge mask is drawn.
            paint.reset();

            paint.setAntiAlias(true);
            paint.setColor(0xff424242);
            // The mask circle is centred in the badge bitmap, since width minus radius equals the
            // radius.
            badgeSeedCanvas.drawCircle(badgeSeedCanvas.getWidth() - bRadius, badgeSeedCanvas.getHeight() - bRadius, bRadius, paint);

            paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));
            Rect t = new Rect(0, 0, bWidth, bHeight);
            badgeSeedCanvas.drawBitmap(badge, new Rect(0, 0, badge.getWidth(), badge.getHeight()), t, paint);

            paint.reset();
            paint.setAntiAlias(true);

            paint.setColor(0xffffffff);
            // A white disc goes down first under the badge, so the badge stands apart from the
            // main image in the bottom-right corner.
            canvas.drawCircle((width - bRadius), (height - bRadius), bRadius, paint);
            canvas.drawBitmap(badgeSeed, t, new Rect(width - bWidth, height - bHeight, width, height), paint);
        }


        return output;

    }

    /**
     * Inflates the share card layout into a throwaway FrameLayout, fills in the title, source and
     * caption, renders it at 1024 by 580 and writes it to share.png in the external files dir.
     * Every call overwrites that same file. The returned content Uri comes from the app's
     * FileProvider, so the file's path must be covered by the provider's configured paths.
     */
    public static Uri createShareImage(Context context, String title, Bitmap icon, Bitmap Image, String origin) {
        ViewGroup layout = new FrameLayout(context);
        LayoutInflater inflater = LayoutInflater.from(context);
        View shareview = inflater.inflate(R.layout.share_image, layout);

        ImageView image = (ImageView) shareview.findViewById(R.id.image);
        TextView titleView = (TextView) shareview.findViewById(R.id.title);
        SourceView sourceView = (SourceView) shareview.findViewById(R.id.source);
        TextView timeView = (TextView) shareview.findViewById(R.id.time);

        if (Image != null)
            image.setImageBitmap(Image);
        else {
            // Logo image
            View layoutWrapper = shareview.findViewById(R.id.content);
            layoutWrapper.setBackgroundColor(context.getResources().getColor(R.color.teal));
            image.setImageDrawable(context.getResources().getDrawable(R.drawable.ic_ab_logo));
            RelativeLayout.LayoutParams params;
            // The cast requires the image's parent in share_image to be a RelativeLayout; the logo
            // keeps its natural size with a 25 px left and top margin instead of filling the card.
            params = (RelativeLayout.LayoutParams) image.getLayoutParams();
            params.width = RelativeLayout.LayoutParams.WRAP_CONTENT;
            params.height = RelativeLayout.LayoutParams.WRAP_CONTENT;
            params.setMargins(25, 25, 0, 0);
            image.setLayoutParams(params);
        }


        titleView.setText(title);

        sourceView.showSource(origin, icon);

        timeView.setText(context.getString(R.string.sent_with));

        File sharePath = new File(ImageUtils.getExternalFilesDir(context).getAbsolutePath() + File.separator + "share" + ".png");
        FileUtils2.saveBitmap(IdentityUtils.captureView(shareview, 1024, 580), sharePath.getAbsolutePath());
        return FileProvider.getUriForFile(context, "com.bridatra.palabre.com.levelup.palabre.fileprovider", sharePath);

    }

    public static File getImagesDir(Context context) {
        return new File(ImageUtils.getExternalFilesDir(context).getAbsolutePath() + File.separator + ImageUtils.imagesDir + File.separator);
    }

    /**
     * Feedly reads a stored avatar preference and RSS always gets the default image. Any other
     * extension is looked up in the account store by its short flattened component name, and each
     * missing value falls back to the default image.
     */
    public static String getAvatarUrl(Context context, ComponentName component) {

        if (component.equals(ExtensionComponents.FEEDLY)) { // Feedly
            SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
            String feedlyImage = prefs.getString("feedly_avatar", "");
            if (TextUtils.isEmpty(feedlyImage))
                // Default account image
                return "http://images.example/img/default_account.png";
            else
                return feedlyImage;
        } else if (component.equals(ExtensionComponents.RSS)) {

            return "http://images.example/img/default_account.png";
        } else {

            final ExtensionAccountStore store = ExtensionAccountStore.getInstance(context);

            ExtensionAccountInfo info = null;
            if (store != null && store.getAccounts() != null) {
                info = (ExtensionAccountInfo) store.getAccounts().get(component.flattenToShortString());
            }
            if (info != null && info.getAvatarUrl() != null) {
                return info.getAvatarUrl();
            } else {
                // Default account image
                return "http://images.example/img/default_account.png";
            }

        }
    }

    /**
     * Returns a file Uri string when the image is cached locally, else the original URL, so
     * callers can pass the result straight to a loader. A missing external dir or an empty URL
     * also returns the URL unchanged.
     */
    public static String getCachedImageUri(Context context, String url) {
        File localPath = null;
        File dirAppExternalStorage = getExternalFilesDir(context);

        if (dirAppExternalStorage == null || TextUtils.isEmpty(url)) {
            return url;
        }
        localPath = new File(dirAppExternalStorage.getAbsolutePath() + File.separator + imagesDir + File.separator + getImageFileName(url));
        if (localPath.exists()) {
            return Uri.fromFile(localPath).toString();
        }
        return url;
    }

    /**
     * The name is the SHA-256 hex digest of the whole URL plus the extension MimeTypeMap reads
     * from it. A URL ending in photo.jpg maps to the digest followed by .jpg, and different URLs
     * with the same file name do not collide.
     */
    public static String getImageFileName(String url) {
        if (TextUtils.isEmpty(url)) {
            return "";
        }
        String ext = MimeTypeMap.getFileExtensionFromUrl(url);
        if (ext == null) {
            return IdentityUtils.sha256Hex(url);
        } else {
            return IdentityUtils.sha256Hex(url) + "." + ext;
        }
    }

    /**
     * Same lookup as the Context overload, but with a caller-supplied base directory for use where
     * no Context is at hand; a null base returns the URL.
     */
    public static String getCachedImageUri(String baseDir, String url) {
        File localPath = null;
        if (baseDir == null) {
            return url;
        }
        localPath = new File(baseDir + File.separator + imagesDir + File.separator + getImageFileName(url));
        if (localPath.exists()) {
            return Uri.fromFile(localPath).toString();
        }
        return url;
    }

    public static void loadCircleImage(Context context, String url,
                                       final ImageView imageView, final Drawable placeholder) {
        // The request is built with a listener that takes over display, so Glide never sets the
        // loaded bitmap on the view directly.
        Glide.with(context).load(url).asBitmap().listener(new RequestListener<String, Bitmap>() {
            @Override
            public boolean onException(Exception e, String model, Target<Bitmap> target, boolean isFirstResource) {
                // Returning false lets Glide carry on with its normal failure handling.
                return false;
            }

            @Override
            public boolean onResourceReady(final Bitmap resource, String model, Target<Bitmap> target, boolean isFromMemoryCache, boolean isFirstResource) {
                // Loaded bitmap becomes the badge once the target size is known
                target.getSize(new SizeReadyCallback() {
                    @Override
                    public void onSizeReady(int width, int height) {
                        imageView.setImageBitmap(circleBadged(resource, width, height, placeholder));
                    }
                });
                // Returning true stops Glide from also putting the raw bitmap into the view, which
                // would replace the badged image set in the callback.
                return true;
            }
        }).into(imageView);

    }

    /**
     * context.getExternalFilesDir returns null when shared storage is unavailable. The fallback
     * builds the conventional app-specific path by hand, so callers always get a non-null File,
     * though it may not exist.
     */
    public static File getExternalFilesDir(Context context) {
        File f = context.getExternalFilesDir(null);
        if (f == null) {
            // Fall back to the default app-specific path
            f = new File(Environment.getExternalStorageDirectory().getAbsolutePath() + "/Android/data/com.bridatra.palabre/files/");
        }
        return f;
    }

    /**
     * Returns the cached file for the URL, or null when the URL is empty or no file exists; it
     * needs no null directory check because getExternalFilesDir never returns null.
     */
    public static java.io.File findCachedImage(Context context, String url) {
        if (TextUtils.isEmpty(url)) {
            return null;
        }
        File localPath;
        localPath = new File(getExternalFilesDir(context).getAbsolutePath() + File.separator + imagesDir + File.separator + getImageFileName(url));
        if (localPath.exists()) {
            return localPath;
        }
        return null;
    }

    /**
     * Entries are matched as substrings, not exact hosts: feed- blocks any host containing that
     * text, and feeds.feedburner.com also matches its subdomains.
     */
    private static String[] blockedHosts = new String[]{"feeds.feedburner.com", "da.feedsportal.com", "feed-", "rc.feedsportal.com", "pi.feedsportal.com", "pi2.feedsportal.com", "adchoice.feedsportal.com"};

    /**
     * host must be non-null, since contains is called on it directly; the method returns on the
     * first matching entry.
     */
    public static boolean isBlockedHost(String host) {
        for (String h : blockedHosts) {
            if (host.contains(h)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Same path as findCachedImage, reduced to a boolean.
     */
    public static boolean hasCachedImage(Context context, String url) {
        if (TextUtils.isEmpty(url)) {
            return false;
        }
        File localPath = new File(getExternalFilesDir(context).getAbsolutePath() + File.separator + imagesDir + File.separator
                + getImageFileName(url));
        return localPath.exists();

    }
}
