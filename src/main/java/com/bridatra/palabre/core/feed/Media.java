package com.bridatra.palabre.core.feed;

import android.support.annotation.Nullable;
import android.text.TextUtils;

/**
 * A Media's identity is its url alone: equals and hashCode ignore size, type and caption.
 */
public class Media {

    public final String caption;
    public final String credit;
    public final long fileSize;
    public final int height;
    public final String mimeType;
    public final String type;
    public final String url;
    public final int width;

    public static class Builder {
        private String caption;
        private String credit;
        private long fileSize;
        private int height;
        private String mimeType;
        private String type;
        private String url;
        private int width;

        @Nullable
        public Media build() {
            // An empty url gives null instead of throwing, so callers must handle a null result.
            if (TextUtils.isEmpty(url)) return null;
            return new Media(this);
        }

        public Builder setCaption(String caption) {
            this.caption = caption;
            return this;
        }

        public Builder setCredit(String credit) {
            this.credit = credit;
            return this;
        }

        public Builder setFileSize(long fileSize) {
            this.fileSize = fileSize;
            return this;
        }

        public Builder setHeight(int height) {
            this.height = height;
            return this;
        }

        public Builder setMimeType(String mimeType) {
            this.mimeType = mimeType;
            return this;
        }

        public Builder setType(String type) {
            this.type = type;
            return this;
        }

        public Builder setUrl(String url) {
            this.url = url;
            return this;
        }

        public Builder setWidth(int width) {
            this.width = width;
            return this;
        }
    }

    private Media(Builder builder) {
        // build already rejects a null url, so this check only guards other callers of the private
        // constructor.
        if (builder.url == null) throw new NullPointerException();
        url = builder.url;
        credit = builder.credit;
        type = builder.type;
        width = builder.width;
        height = builder.height;
        mimeType = builder.mimeType;
        caption = builder.caption;
        fileSize = builder.fileSize;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (!(o instanceof Media)) return false;
        // TextUtils.equals also copes with null, though url is never null after construction.
        return TextUtils.equals(((Media) o).url, this.url);
    }

    @Override
    public int hashCode() {
        // Uses only url, so hashCode stays consistent with equals.
        int result = 17;
        result = 31 * result + this.url.hashCode();
        return result;
    }
}
