/*
 * Callbacks shared by both consent dialogs for their opt_out and dismiss buttons.
 */
package me.zalbevex.gameutils;

public interface BaseConsentListener
{
    public abstract void onOptOut();
    public abstract void onDismiss();
}
