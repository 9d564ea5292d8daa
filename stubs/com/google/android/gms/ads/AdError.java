// Stand-in for Google Mobile Ads' AdError: an error code.
package com.google.android.gms.ads;

public class AdError {
    private final int code;

    /**
     * Only a code here; the real AdError also carries a message and a domain.
     */
    public AdError(int code) {
        this.code = code;
    }

    public int getCode() {
        return code;
    }
}
