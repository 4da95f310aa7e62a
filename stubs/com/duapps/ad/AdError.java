// Stand-in for the DU ad SDK (com.duapps.ad), an ad service not rebuilt here.
package com.duapps.ad;

public class AdError {
    public static final AdError NO_FILL = new AdError(1001, "No Fill");

    private final int mCode;
    private final String mMessage;

    public AdError(int code, String message) {
        mCode = code;
        mMessage = message;
    }

    public int getErrorCode() {
        return mCode;
    }

    public String getErrorMessage() {
        return mMessage;
    }

    @Override
    public String toString() {
        return mCode + ":" + mMessage;
    }
}
