/*
 * Unchecked exception type for the ad core, with the four usual RuntimeException constructors
 * passing message and cause straight through.
 */
package com.dormetix.ad.core.support;

public class AdException extends RuntimeException {

    private static final long serialVersionUID = 1L;

    public AdException() {
    }

    public AdException(String detailMessage) {
        super(detailMessage);
    }

    public AdException(Throwable throwable) {
        super(throwable);
    }

    public AdException(String detailMessage, Throwable throwable) {
        super(detailMessage, throwable);
    }
}
