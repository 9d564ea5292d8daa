// Stand-in for Play Games' GamesActivityResultCodes: result codes of the Play Games screens,
// apart from RESULT_OK and RESULT_CANCELED.
package com.google.android.gms.games;

public final class GamesActivityResultCodes {
    public static final int RESULT_RECONNECT_REQUIRED = 10001;
    public static final int RESULT_SIGN_IN_FAILED = 10002;
    public static final int RESULT_APP_MISCONFIGURED = 10003;
    public static final int RESULT_NETWORK_FAILURE = 10004;
}
