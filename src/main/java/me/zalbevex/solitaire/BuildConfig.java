package me.zalbevex.solitaire;

public final class BuildConfig {
    public static final String FLAVOR = "free";
}
