// Stand-in for the InMobi bridge jar's InMobiSdkAdapterImpl (InMobi SDK), an ad service not
// rebuilt here. initGlobal marks the SDK as initialised for the account id.
package com.dormetix.ad.inmobi.nativead.impl;

import android.content.Context;
import android.text.TextUtils;

import com.dormetix.ad.inmobi.nativead.InMobiSdkAdapter;

public class InMobiSdkAdapterImpl implements InMobiSdkAdapter {
    static volatile boolean sInitialized;

    @Override
    public void initGlobal(Context context, LogLevel logLevel, String accountId) {
        if (TextUtils.isEmpty(accountId)) {
            throw new IllegalArgumentException("account id is empty");
        }
        sInitialized = true;
    }
}
