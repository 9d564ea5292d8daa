// Stand-in for the consent library's ConsentSettings: keeps whether analytics are allowed.
package consent;

public final class ConsentSettings {
    private static final ConsentSettings instance = new ConsentSettings();
    private boolean analyticsAllowed;

    public static ConsentSettings getInstance() {
        return instance;
    }

    public synchronized void setAnalyticsAllowed(boolean allowed) {
        analyticsAllowed = allowed;
    }
}
