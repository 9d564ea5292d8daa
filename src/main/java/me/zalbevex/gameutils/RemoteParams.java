/*
 * Keeps app-wide tunable values as plain mutable static fields with built-in defaults. These are
 * an ad wait in milliseconds, version numbers compared with the installed build, a games threshold
 * and three consent flags. Because the fields are static, one change is seen by every reader in
 * the process.
 */
package me.zalbevex.gameutils;

/**
 * Parameters that a remote configuration may change; the class itself is the lock that every
 * reader and writer holds. Nothing fills them remotely, so these defaults decide.
 */
public final class RemoteParams
{
    /**
     * Milliseconds the game screen waits for the banner before it goes on without it.
     */
    public static int adTimeout = 5000;
    /**
     * The version whose change log is shown once.
     */
    public static int latestVersionCode = 36;
    public static int minGamesForRating = 10;
    /**
     * The newest published version; the splash offers an upgrade when it is above this build's.
     */
    public static int latestVersion = 36;
    public static boolean personalizedAds = false;
    public static boolean analyticsConsent = false;
    /**
     * Whether personalised ads may be requested at all once the user has agreed to them.
     */
    public static boolean consentAdsAllowed = true;
}
