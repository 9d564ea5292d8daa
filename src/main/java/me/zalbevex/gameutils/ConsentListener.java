/*
 * Callbacks that report whether consent must be asked and the result, with flags for being in the
 * EEA and for personalization.
 */
package me.zalbevex.gameutils;

public interface ConsentListener
{
    public abstract void onConsentNotRequired();
    public abstract void onConsentRequired();
    public abstract void onConsentResult(boolean inEea, boolean personalized);
}
