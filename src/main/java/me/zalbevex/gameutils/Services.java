/*
 * Reports whether outside services are disabled for this build; the context argument is never
 * read.
 */
package me.zalbevex.gameutils;

import android.content.Context;

/**
 * Which outside services this build uses.
 */
public final class Services
{
    /**
     * This build ships with the Google services, so they are never turned off.
     */
    public static boolean isGoogleServicesDisabled(Context context)
    {
        return false;
    }
}
