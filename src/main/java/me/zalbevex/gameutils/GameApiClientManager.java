/*
 * Base for a game service client that tracks connectivity, an in-memory enabled flag and a stored
 * enabled preference. The constructor checks network state once; markOffline and markOnline update
 * it later, and retryWhenOnline and startWhenOnline run their hooks only while online. The public
 * send and dispatch methods run their perform hooks only when canSend is true, which it never is
 * in this class, so subclasses must supply both the hooks and the gate. releaseResources runs
 * onRelease and then drops the context.
 */
package me.zalbevex.gameutils;

import android.content.Context;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import java.lang.ref.WeakReference;

public class GameApiClientManager implements LifecycleListener
{
    /**
     * Set from the active network at construction; after that it changes only through markOffline,
     * markOnline or subclass code.
     */
    protected boolean offline;
    /**
     * Held in memory only and separate from the stored preference: setEnabled changes it,
     * storeEnabled does not.
     */
    private boolean enabled = true;
    private final WeakReference<Context> contextRef;

    public boolean isAvailable() {
        return false;
    }

    public boolean isEnabled()
    {
        return enabled;
    }

    public GameApiClientManager(Context context)
    {
        contextRef = new WeakReference<>(context);
        // context must be non-null here. A missing ConnectivityManager or no active network counts
        // as offline.
        ConnectivityManager cm = (ConnectivityManager) context.
                getSystemService(Context.CONNECTIVITY_SERVICE);
        final NetworkInfo activeNetwork = (cm == null) ? null : cm.getActiveNetworkInfo();
        offline = (activeNetwork == null) || !activeNetwork.isConnected();
    }

    protected Context getContext()
    {
        return contextRef.get();
    }

    /**
     * Writes to the private preferences file named by R.string.game_api_preferences. Does nothing
     * for a null context.
     */
    public static void setStoredEnabled(Context context, boolean enabled)
    {
        if (context == null)
            return;
        SharedPreferences prefs = context.
                getSharedPreferences(context.getString(R.string.game_api_preferences), Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putBoolean(context.getString(R.string.game_api_enabled_key), enabled);
        editor.apply();
    }

    public boolean isStoredEnabled()
    {
        final Context context = getContext();
        if (context == null)
            return false;
        final SharedPreferences prefs = context.
                getSharedPreferences(context.getString(R.string.game_api_preferences), Context.MODE_PRIVATE);
        // Returns false both when the context is gone and when the key was never written.
        return prefs.getBoolean(context.getString(R.string.game_api_enabled_key), false);
    }

    public boolean canSend()
    {
        return false;
    }

    public void markOffline()
    {
        offline = true;
    }

    public void markOnline()
    {
        offline = false;
    }

    protected final void retryWhenOnline()
    {
        if (offline)
            return;
        onRetry();
    }

    protected final void startWhenOnline()
    {
        if (offline)
            return;
        onStartWork();
    }

    /**
     * Only an explicit opt-out is stored; any other call changes nothing, not even the in-memory
     * flag.
     */
    public void applyOptOut(boolean explicit)
    {
        if (explicit)
            storeEnabled(false);
    }

    public void applyOptIn(boolean explicit)
    {
        // As with applyOptOut, only an explicit opt-in reaches the stored preference.
        if (explicit)
            storeEnabled(true);
    }

    public void setEnabled(boolean enabled)
    {
        this.enabled = enabled;
    }
    public void storeEnabled(boolean enabled)
    {
        setStoredEnabled(getContext(), enabled);
    }

    protected void onRetry()
    {
    }
    protected void onStartWork()
    {
    }
    protected void performDispatch()
    {
    }
    protected void performSend(String id)
    {
    }
    protected void performSendWithArgs(String id, int steps, int target)
    {
    }
    protected void onRelease()
    {
    }

    @Override
    public void onCreate(Context context)
    {

    }

    @Override
    public void onStart(Context context)
    {

    }

    @Override
    public void onResume(Context context)
    {

    }

    @Override
    public void onPause(Context context)
    {

    }

    @Override
    public void onStop(Context context)
    {

    }

    @Override
    public void onDestroy(Context context)
    {

    }

    /**
     * Gated by canSend, which is false in this class, so the call is dropped unless a subclass
     * overrides canSend.
     */
    public final void sendWhenReady(String id)
    {
        if (canSend())
        {
            performSend(id);
        }
    }

    public final void sendWithArgsWhenReady(String id, int steps, int target)
    {
        if (canSend())
        {
            performSendWithArgs(id, steps, target);
        }
    }

    public final void dispatchWhenReady()
    {
        if (canSend())
        {
            performDispatch();
        }
    }

    protected final void releaseResources()
    {
        // onRelease runs first so subclasses can still use getContext. Afterwards getContext
        // returns null, storeEnabled does nothing and isStoredEnabled returns false.
        onRelease();
        contextRef.clear();
    }
}
