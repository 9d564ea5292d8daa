// Stand-in for Google sign-in's GoogleSignIn: the account signed in last, kept in memory for the
// process, and the sign-in client.
package com.google.android.gms.auth.api.signin;

import android.app.Activity;
import android.content.Context;

public final class GoogleSignIn {
    private static GoogleSignInAccount signedInAccount;

    /**
     * The options are ignored here, though they configure the real client.
     */
    public static GoogleSignInClient getClient(Activity activity, GoogleSignInOptions options) {
        return new GoogleSignInClient();
    }

    public static synchronized GoogleSignInAccount getLastSignedInAccount(Context context) {
        return signedInAccount;
    }

    static synchronized void setSignedInAccount(GoogleSignInAccount account) {
        signedInAccount = account;
    }
}
