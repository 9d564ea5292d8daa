package me.zalbevex.gameutils;

/**
 * Notified when the consent flow is shown, dismissed or answered.
 */
public interface ConsentListener
{
    public abstract void onConsentShown();
    public abstract void onConsentDismissed();
    public abstract void onConsentResult(boolean inEea, boolean personalized);
}
