// Stand-in for Google Tag Manager's container holder (play-services-tagmanager isn't served): holds a container of
// remote settings.
package com.google.android.gms.tagmanager;

public interface ContainerHolder {
    Container getContainer();
}
