package me.zalbevex.gameutils;

public abstract class AnalyticsManager implements Analytics, LifecycleListener
{
    /**
     * Static, so every AnalyticsManager shares one name.
     */
    public static String name;
}
