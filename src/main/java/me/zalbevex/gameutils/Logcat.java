/*
 * Logging facade with info, error, warning and debug levels; every method here has an empty body,
 * so calls have no effect.
 */
package me.zalbevex.gameutils;

public final class Logcat
{

    public static void info(String tag, String message)
    {
    }

    public static void error(String tag, String message)
    {
    }

    public static void warning(String tag, String message)
    {
    }

    public static void debug(String tag, String message)
    {
    }
}
