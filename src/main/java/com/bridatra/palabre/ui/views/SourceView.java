/*
 * Shows a source as a name next to a favicon, taken from a bitmap or loaded from a URL.
 * Constructors inflate the layout named by the SourceView attribute, defaulting to source_view,
 * and cache its name and icon views. showSourceFromUrl loads the icon with Glide and falls back to
 * an avatar generated from the name when the load fails or no URL is given.
 */
package com.bridatra.palabre.ui.views;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.bridatra.palabre.R;
import com.bridatra.palabre.util.AvatarGenerator;

public class SourceView extends FrameLayout {

    private int layoutId;
    private View root;

    ImageView favicon;
    private TextView nameView;

    public SourceView(Context context) {
        super(context);
        layoutId = R.layout.source_view;
        inflateLayout();
        // No XML inflation follows this constructor, so onFinishInflate will not run and root is
        // added at once.
        addView(root);
    }

    public SourceView(Context context, AttributeSet attributeSet) {
        super(context, attributeSet);

        layoutId = readLayoutId(attributeSet);

        inflateLayout();
    }

    public SourceView(Context context, AttributeSet attributeSet, int defStyleAttr) {
        super(context, attributeSet, defStyleAttr);

        layoutId = readLayoutId(attributeSet);

        inflateLayout();
    }

    private int readLayoutId(AttributeSet attrs) {
        TypedArray a = getContext().obtainStyledAttributes(attrs, R.styleable.SourceView);
        // Index 0 of the SourceView styleable selects the inner layout; without it source_view is
        // used.
        int layoutId = a.getResourceId(0, R.layout.source_view);

        a.recycle();
        return layoutId;
    }

    private void inflateLayout() {
        // root is inflated without a parent. It is added to this view in onFinishInflate,
        // which runs after XML inflation, or directly by the context-only constructor.
        root = inflate(getContext(), layoutId, null);
        // The inflated layout must contain source_name and source_favicon, since both views are
        // later used without null checks.
        nameView = ((TextView) root.findViewById(R.id.source_name));
        favicon = ((ImageView) root.findViewById(R.id.source_favicon));
    }

    private void setText(String text) {
        nameView.setText(text);
    }

    public void showSource(String text, Bitmap icon) {
        setText(text);
        favicon.setImageBitmap(icon);
    }

    public void showSourceFromUrl(final String text, String url) {
        setText(text);
        if (!TextUtils.isEmpty(url)) {
            // Glide errors raised while starting the load are swallowed, leaving the name shown
            // and the icon as it was.
            try {
                // Caches both source and transformed images on disk, crops to fill the icon view
                // and skips the fade-in.
                com.bumptech.glide.Glide.with(getContext())
                        .load(url)
                        .diskCacheStrategy(com.bumptech.glide.load.engine.DiskCacheStrategy.ALL)
                        .centerCrop()
                        .dontAnimate()
                        .listener(new com.bumptech.glide.request.RequestListener<String, com.bumptech.glide.load.resource.drawable.GlideDrawable>() {
                            @Override
                            public boolean onResourceReady(com.bumptech.glide.load.resource.drawable.GlideDrawable resource, String model,
                                    com.bumptech.glide.request.target.Target<com.bumptech.glide.load.resource.drawable.GlideDrawable> target,
                                    boolean isFromMemoryCache, boolean isFirstResource) {

                                // Returning false lets Glide place the loaded image into favicon
                                // as usual.
                                return false;
                            }

                            @Override
                            public boolean onException(Exception e, String model,
                                    com.bumptech.glide.request.target.Target<com.bumptech.glide.load.resource.drawable.GlideDrawable> target,
                                    boolean isFirstResource) {
                                // On a failed load, the generated avatar for the name replaces the
                                // icon when the callback delivers it.
                                AvatarGenerator.loadAvatar(getContext(), text, new AvatarGenerator.Callback() {
                                    @Override
                                    public void onBitmapReady(Bitmap bitmap) {
                                        if (favicon != null) {
                                            favicon.setImageBitmap(bitmap);
                                        }
                                    }
                                });

                                // Returning true marks the failure as handled, so Glide does not
                                // apply its own failure handling to the target.
                                return true;
                            }
                        }).into(favicon);
            } catch (IllegalArgumentException | IllegalStateException e) {
                //Glide engine erroir
            }
        } else {
            // Without a URL a grey logo shows at once and its tag is cleared; the generated avatar
            // replaces it when the callback delivers it.
            favicon.setImageDrawable(getResources().getDrawable(R.drawable.logo_grey_alpha));
            favicon.setTag(null);
            AvatarGenerator.loadAvatar(getContext(), text, new AvatarGenerator.Callback() {
                @Override
                public void onBitmapReady(Bitmap bitmap) {
                    if (favicon != null) {
                        favicon.setImageBitmap(bitmap);
                    }
                }
            });
        }
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        addView(root);
    }

    public void setImageOnClickListener(View.OnClickListener listener) {
        favicon.setOnClickListener(listener);
    }

    public void setTextColor(int textColor) {
        nameView.setTextColor(textColor);
    }
}
