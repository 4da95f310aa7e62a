// Stand-in for the Facebook Audience Network SDK (com.facebook.ads), an ad service not rebuilt here.
package com.facebook.ads;

public interface ImpressionListener {
    void onLoggingImpression(Ad ad);
}
