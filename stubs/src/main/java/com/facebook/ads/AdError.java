// Stand-in for Facebook Audience Network (not served): no ad is ever requested or shown.
package com.facebook.ads;

public class AdError {

    AdError() {
    }
}
