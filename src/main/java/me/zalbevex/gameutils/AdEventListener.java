/*
 * Callbacks that report an ad's lifecycle, each keyed by the ad's integer id; a failure also
 * carries an error code.
 */
package me.zalbevex.gameutils;

public interface AdEventListener
{
    public abstract void onAdLoaded(int id);
    public abstract void onAdOpened(int id);
    public abstract void onAdClosed(int id);
    public abstract void onAdFailed(int id, int errorCode);
    public abstract void onAdClicked(int id);
}
