/*
 * Splits a count of seconds into days, hours, minutes and seconds, and formats them as short
 * strings made of units such as "2m 5s".
 */
package me.zalbevex.gameutils;

import java.util.Arrays;

public class GameTime
{

    public static String formatFull(int timeInSeconds)
    {
        String[] units = new String[4];
        Arrays.fill(units, "");
        final String SPACE = " ";

        int days = days(timeInSeconds);
        int hours = hours(timeInSeconds);
        int minutes = minutes(timeInSeconds);
        int seconds = seconds(timeInSeconds);
        // Leading zero units are left out but later ones are kept: 3725 gives days 0, hours 1,
        // minutes 2, seconds 5, joined as " 1h 2m 5s" and trimmed to "1h 2m 5s". 86400 gives "1d
        // 0h 0m 0s".
        if (days > 0)
            units[0] = String.valueOf(days) + "d";
        if (days > 0 || hours > 0)
            units[1] = String.valueOf(hours) + "h";
        if (days > 0 || hours > 0 || minutes > 0)
            units[2] = String.valueOf(minutes) + "m";
        units[3] = String.valueOf(seconds) + "s";

        return String.join(SPACE, units).trim();
    }

    public static String formatShort(int timeInSeconds)
    {
        String[] units = new String[2];
        Arrays.fill(units, "");
        final String SPACE = " ";

        // capped at 99m 59s; minutes are not wrapped into hours
        int total = Math.min(timeInSeconds, (100 * 60) - 1);
        // For example, 3725 stays under the cap and becomes "62m 5s", while 7200 is cut to 5999
        // and becomes "99m 59s".
        int minutes = total / 60;
        int seconds = seconds(total);
        if (minutes > 0)
            units[0] = String.valueOf(minutes) + "m";
        units[1] = String.valueOf(seconds) + "s";

        return String.join(SPACE, units).trim();
    }

    public static int days(int timeInSeconds)
    {
        // 24 * 3600 = 86400 seconds per day; integer division drops any partial day.
        return timeInSeconds / (24 * 3600);
    }

    public static int hours(int timeInSeconds)
    {
        // Modulo 24 keeps only the hours that days() does not already count.
        return (timeInSeconds / 3600) % 24;
    }

    public static int minutes(int timeInSeconds)
    {
        return (timeInSeconds / 60) % 60;
    }

    public static int seconds(int timeInSeconds)
    {
        return timeInSeconds % 60;
    }
}
