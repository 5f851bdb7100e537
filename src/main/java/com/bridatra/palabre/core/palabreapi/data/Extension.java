package com.bridatra.palabre.core.palabreapi.data;

import android.graphics.drawable.Drawable;

/**
 * An extension of the featured list: from the app's API (cname, pname, title, description, icon) or from an
 * installed extension (its icon drawable); installed is set by the app, and header marks a row that heads a group.
 */
public class Extension {
    private String cname;
    private String pname;
    private String title;
    private String description;
    private String icon;
    private transient Drawable iconDrawable;
    private transient boolean installed;
    private transient boolean header;

    public String getCname() {
        return cname;
    }

    public void setCname(String cname) {
        this.cname = cname;
    }

    public String getPname() {
        return pname;
    }

    public void setPname(String pname) {
        this.pname = pname;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public String getIcon() {
        return icon;
    }

    public Drawable getIconDrawable() {
        return iconDrawable;
    }

    public void setIconDrawable(Drawable iconDrawable) {
        this.iconDrawable = iconDrawable;
    }

    public boolean isInstalled() {
        return installed;
    }

    public void setInstalled(boolean installed) {
        this.installed = installed;
    }

    public boolean isHeader() {
        return header;
    }

    public void setHeader(boolean header) {
        this.header = header;
    }
}
