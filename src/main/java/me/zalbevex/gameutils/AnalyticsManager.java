package me.zalbevex.gameutils;

public abstract class AnalyticsManager implements Analytics, LifecycleListener
{
    /**
     * Static, so every AnalyticsManager shares one tracking id.
     */
    public static String trackingId;
}
