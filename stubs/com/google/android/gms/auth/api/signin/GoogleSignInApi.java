// Stand-in for Google sign-in's GoogleSignInApi: the result of the sign-in intent (the system's
// account chooser) carries the chosen account's name; that account is then signed in.
package com.google.android.gms.auth.api.signin;

import android.accounts.AccountManager;
import android.content.Intent;

import com.google.android.gms.common.api.CommonStatusCodes;
import com.google.android.gms.common.api.Status;

public final class GoogleSignInApi {
    public GoogleSignInResult getSignInResultFromIntent(Intent data) {
        String name = data.getStringExtra(AccountManager.KEY_ACCOUNT_NAME);
        // Any missing account name reads as cancelled, whereas the real result carries whatever
        // status the sign-in screen set.
        if (name == null) return new GoogleSignInResult(null, new Status(CommonStatusCodes.CANCELED));
        GoogleSignInAccount account = new GoogleSignInAccount(name);
        GoogleSignIn.setSignedInAccount(account);
        return new GoogleSignInResult(account, Status.RESULT_SUCCESS);
    }
}
