// Stand-in for Google sign-in's GoogleSignInAccount: an account, told apart by its name.
package com.google.android.gms.auth.api.signin;

public final class GoogleSignInAccount {
    private final String name;

    /**
     * Only a name here; the real account also has an id and an email.
     */
    GoogleSignInAccount(String name) {
        this.name = name;
    }

    @Override
    public boolean equals(Object other) {
        return other instanceof GoogleSignInAccount && ((GoogleSignInAccount) other).name.equals(name);
    }

    @Override
    public int hashCode() {
        return name.hashCode();
    }
}
