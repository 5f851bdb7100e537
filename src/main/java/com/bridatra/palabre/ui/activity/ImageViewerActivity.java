/*
 * Full-screen viewer for one image whose address, alt text, title and link arrive as intent
 * extras. onCreate fades the container in, has Glide load the image into a zoomable PhotoView and
 * hides the progress view once the image is ready. A tap on the photo or around it, the dismiss
 * button, or a vertical drag past swipeThreshold while unzoomed all call finish, which fades out
 * before closing. The share button has Glide fetch the same address again as a full-size bitmap,
 * writes it to a PNG file and sends its content URI with the link in an ACTION_SEND intent.
 */
package com.bridatra.palabre.ui.activity;

import android.animation.Animator;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.support.v4.content.FileProvider;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.load.resource.drawable.GlideDrawable;
import com.bumptech.glide.request.RequestListener;
import com.bumptech.glide.request.target.Target;
import com.bridatra.palabre.R;
import com.bridatra.palabre.ui.views.InterceptableRelativeLayout;
import com.bridatra.palabre.util.ViewUtils;

import uk.co.senab.photoview.PhotoView;
import uk.co.senab.photoview.PhotoViewAttacher;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * Both PhotoView tap callbacks are implemented so that a tap on the image or on the empty area
 * around it closes the viewer.
 */
@SuppressWarnings("ConstantConditions")
public class ImageViewerActivity extends FragmentActivity implements PhotoViewAttacher.OnViewTapListener, PhotoViewAttacher.OnPhotoTapListener {
    private static final String TAG = "ImageViewerActivity";

    private PhotoView photoView;
    private TextView altTextView;
    private InterceptableRelativeLayout container;
    private View dismissView;
    private View shareView;
    View progressView;
    String url;
    private String altText;
    private String title;
    String linkUrl;
    /**
     * Vertical finger travel, in pixels, past which releasing a drag closes the viewer; set in
     * onCreate from 120 through ViewUtils.dpToPx.
     */
    private float swipeThreshold;
    /**
     * False until the first finish call starts the fade-out; any later call goes straight to the
     * platform finish.
     */
    private boolean finished;

    @Override
    public void onViewTap(View view, float x, float y) {
        finish();
    }

    @Override
    public void onPhotoTap(View view, float x, float y) {
        finish();
    }

    @Override
    public void finish() {
        // Closing takes two passes: the first call only sets finished and fades the container out,
        // and the animation-end callback calls finish again, which now takes this branch.
        if (finished) {
            super.finish();
        } else {
            this.finished = true;
            container.animate().alpha(0).setListener(new Animator.AnimatorListener() {
                @Override
                public void onAnimationStart(Animator animation) {

                }

                @Override
                public void onAnimationEnd(Animator animation) {
                    ImageViewerActivity.this.finish();
                    // Passing 0, 0 turns off the window exit animation, since the fade has already
                    // hidden the content.
                    ImageViewerActivity.this.overridePendingTransition(0, 0);
                }

                @Override
                public void onAnimationCancel(Animator animation) {

                }

                @Override
                public void onAnimationRepeat(Animator animation) {

                }
            });
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_image_viewer);
        swipeThreshold = ViewUtils.dpToPx(this, 120);

        container = ((InterceptableRelativeLayout) this.findViewById(R.id.image_view_main_container));
        photoView = (PhotoView) this.findViewById(R.id.image);
        altTextView = (TextView) this.findViewById(R.id.alt_text);
        dismissView = this.findViewById(R.id.dismiss);
        shareView = this.findViewById(R.id.share_image);
        progressView = this.findViewById(R.id.progress);
        container.setAlpha(0);
        container.animate().alpha(1);
        container.setOnInterceptTouchEventListener(new InterceptableRelativeLayout.TouchInterceptor() {
            // Raw Y of the last ACTION_DOWN, kept on the interceptor so MOVE and UP can measure
            // travel from it.
            public float startY;
            @Override
            public boolean intercept(MotionEvent ev) {
                // Drag-to-dismiss only runs while the photo is not zoomed (scale 1). Any other
                // value leaves the gesture untouched.
                if (photoView.getScale() != 1) {
                    return false;
                }
                switch (ev.getAction()) {
                    case MotionEvent.ACTION_DOWN:
                        startY = ev.getRawY();
                        break;

                    case MotionEvent.ACTION_MOVE:
                        // The photo follows the finger at a third of its travel: a drag of 300
                        // pixels moves it 100 pixels.
                        photoView.setTranslationY((ev.getRawY() - startY) / 3);
                        break;

                    case MotionEvent.ACTION_UP:
                        // The full, unscaled raw travel since DOWN is compared with
                        // swipeThreshold, and the photo is animated back to its rest position
                        // either way.
                        float translation = ev.getRawY() - startY;
                        photoView.animate().translationY(0);
                        // A release with exactly zero vertical travel, as in a plain tap, skips
                        // both the close and the alpha reset.
                        if (Math.abs(translation) > 0) {
                            if (Math.abs(translation) > swipeThreshold) {
                                finish();
                            }
                            else {
                                container.animate().alpha(1);
                            }
                        }
                        break;
                    default:
                        break;
                }
                return false;
            }
        });


        photoView.setOnPhotoTapListener(this);
        photoView.setOnViewTapListener(this);
        // Bundle.getString returns null for a key that was not put, and setText with null leaves
        // altTextView empty.
        Bundle args = getIntent().getExtras();
        url = args.getString("url");
        altText = args.getString("alt");
        title = args.getString("title");
	    linkUrl = args.getString("linkUrl");
        altTextView.setText(altText);




        // SOURCE keeps the original downloaded data in Glide's disk cache, and dontAnimate shows
        // the image without a crossfade.
        Glide.with(this).load(url).diskCacheStrategy(DiskCacheStrategy.SOURCE).listener(new RequestListener<Object, GlideDrawable>() {
            @Override
            public boolean onResourceReady(GlideDrawable resource, Object model, Target<GlideDrawable> target, boolean isFromMemoryCache, boolean isFirstResource) {
                progressView.setVisibility(View.GONE);
                // Both callbacks return false, so Glide sets the drawable on photoView itself;
                // only a successful load hides the progress view.
                return false;
            }

            @Override
            public boolean onException(Exception e, Object model, Target<GlideDrawable> target, boolean isFirstResource) {
                return false;
            }
        }).dontAnimate().into(photoView);

        dismissView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        shareView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // A fresh asBitmap request at SIZE_ORIGINAL loads the image at full size instead
                // of using what photoView shows; both callbacks return true, so this listener
                // handles every result.
                Glide.with(ImageViewerActivity.this).load(url).asBitmap().listener(new RequestListener<Object, Bitmap>() {
                    @Override
                    public boolean onResourceReady(Bitmap resource, Object model, Target<Bitmap> target, boolean isFromMemoryCache, boolean isFirstResource) {
                        FileOutputStream out = null;
                        boolean written = false;
                        // Each share overwrites the same palabre.png in the app's external files
                        // directory.
                        String filename = ImageViewerActivity.this.getExternalFilesDir(null).getAbsolutePath() + File.separator + "palabre.png";

                        try {
                            out = new FileOutputStream(filename);
                            // PNG is lossless, so the quality argument of 100 has no effect;
                            // written holds the success flag from compress.
                            written = resource.compress(Bitmap.CompressFormat.PNG, 100, out);
                        } catch (Exception e) {
                            e.printStackTrace();
                        } finally {
                            try {
                                if (out != null) {
                                    out.close();
                                }
                            } catch (IOException e) {
                                e.printStackTrace();
                                // A failed close also counts as a failed write, so no share starts
                                // from a file that may be incomplete.
                                written = false;
                            }
                        }
                        if (!written) {
                            return true;
                        }


						// getUriForFile throws IllegalArgumentException if no provider with this
						// authority covers the file.
						Uri bmpUri = FileProvider.getUriForFile(ImageViewerActivity.this, "com.bridatra.palabre.com.levelup.palabre.fileprovider", new File(filename));
                        Intent intent = new Intent();
                        intent.setAction(Intent.ACTION_SEND);
                        // The receiving app gets the link as text next to the image stream;
                        // linkUrl is null if that extra was absent.
                        intent.putExtra(Intent.EXTRA_TEXT, linkUrl);
                        intent.putExtra(Intent.EXTRA_STREAM, bmpUri);
                        intent.setType("image/png");


                        startActivity(intent);
                        return true;
                    }

                    @Override
                    public boolean onException(Exception e, Object model, Target<Bitmap> target, boolean isFirstResource) {
                        return true;
                    }
                }).into(Target.SIZE_ORIGINAL, Target.SIZE_ORIGINAL);
            }
        });

    }
}
