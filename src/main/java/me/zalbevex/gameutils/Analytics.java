/*
 * Contract for an analytics backend: user properties, events with a Bundle of parameters, an id,
 * and a switch for collection that ConsentManager turns on or off.
 */
package me.zalbevex.gameutils;

import android.os.Bundle;

public interface Analytics
{
    void setUserProperty(String key, String value);
    void logEventWithParams(String key, Bundle params);
    String getAnalyticsId();
    void enableCollection();
    void disableCollection();
}
