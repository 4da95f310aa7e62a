// Stand-in for the Google Mobile Ads SDK's AdActivity, part of the Google ads bridge jar, an ad
// service not rebuilt here. GGNativeAdFactory only checks that the jar holds it.
package com.google.android.gms.ads;

import android.app.Activity;

public class AdActivity extends Activity {
}
