// Stand-in for Google Tag Manager's container (play-services-tagmanager isn't served): remote settings by key.
package com.google.android.gms.tagmanager;

public interface Container {
    String getString(String key);
}
