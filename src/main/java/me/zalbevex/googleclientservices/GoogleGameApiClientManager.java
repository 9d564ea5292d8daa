/*
 * Connects the game to Google Play Games. It signs the player in, holds the per-account Games
 * clients, unlocks or steps achievements and shows the achievements screen. The constructor
 * registers three result launchers on the ComponentActivity it is given; onStop then builds the
 * sign-in client and the weak activity reference that the sign-in, dispatch and canSend paths
 * read. Sign-in starts silently from onStartWork or applyOptOut(false), falls back to the
 * interactive launcher, and ends in onSignedIn, which creates the clients. Failures pass through
 * handleSignInResolution and handleSignInError, and the signingIn flag marks an interactive flow
 * in progress.
 */
package me.zalbevex.googleclientservices;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.IntentSender;
import android.util.Log;
import android.widget.Toast;

import androidx.activity.ComponentActivity;
import androidx.activity.result.ActivityResult;
import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;

import com.google.android.gms.auth.api.Auth;
import com.google.android.gms.auth.api.signin.GoogleSignIn;
import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.auth.api.signin.GoogleSignInClient;
import com.google.android.gms.auth.api.signin.GoogleSignInOptions;
import com.google.android.gms.auth.api.signin.GoogleSignInResult;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import com.google.android.gms.common.api.ApiException;
import com.google.android.gms.common.api.CommonStatusCodes;
import com.google.android.gms.common.api.ResolvableApiException;
import com.google.android.gms.games.AchievementsClient;
import com.google.android.gms.games.Games;
import com.google.android.gms.games.GamesActivityResultCodes;
import com.google.android.gms.games.GamesClient;
import com.google.android.gms.games.PlayersClient;
import com.google.android.gms.tasks.Task;

import java.lang.ref.WeakReference;

import me.zalbevex.gameutils.GameApiClientManager;
import me.zalbevex.gameutils.Logcat;

public class GoogleGameApiClientManager extends GameApiClientManager {
    /**
     * Created in onStop and nulled in onRelease; startSilentSignIn and applyOptOut do nothing
     * while it is null.
     */
    private GoogleSignInClient signInClient;
    /**
     * Created only in onSignedIn; performSend, performSendWithArgs and performDispatch drop their
     * work with a log entry while it is null.
     */
    private AchievementsClient achievementsClient;
    private PlayersClient playersClient;
    private GamesClient gamesClient;
    /**
     * Set only in onStop, so onStop must have run before any method here that reads it, canSend
     * included.
     */
    private WeakReference<ComponentActivity> activityRef;
    /**
     * Set when applyOptOut(true) launches the interactive sign-in. While it is set, applyOptOut
     * returns early, and handleSignInError uses it to choose between another silent attempt and an
     * error dialog.
     */
    private boolean signingIn;
    private ActivityResultLauncher<Intent> signInLauncher;
    private ActivityResultLauncher<Intent> achievementsLauncher;
    private ActivityResultLauncher<Intent> leaderboardLauncher;

    private GoogleGameApiClientManager(Context context) {
        super(context);
        // The cast requires a ComponentActivity, and registerForActivityResult must be called
        // before that activity is started, which is why all launchers are registered here rather
        // than in a lifecycle callback.
        final ComponentActivity activity = ((ComponentActivity) context);
        // Each launcher routes its result to a handler using its own request code: 9001 for
        // sign-in, 9002 for the achievements screen, 9003 for the leaderboard.
        signInLauncher = activity.registerForActivityResult(new ActivityResultContracts.StartActivityForResult(), result -> onSignInResult(activity, result));
        achievementsLauncher = activity.registerForActivityResult(new ActivityResultContracts.StartActivityForResult(), (activityResult) -> onAchievementLaunchResult(activity, activityResult));
        leaderboardLauncher = activity.registerForActivityResult(new ActivityResultContracts.StartActivityForResult(), (activityResult) -> onLeaderboardLaunchResult(activity, activityResult));
    }

    /**
     * Maps a status code from a failed sign-in or achievements request to a reaction. silent
     * suppresses only the dialogs, not the state changes. Every code except SIGN_IN_REQUIRED and
     * DEVELOPER_ERROR returns inside the switch; those two break out to the retry logic after it.
     */
    private void handleSignInError(boolean silent, int requestCode, int statusCode) {
        Activity activity = activityRef.get();
        if (activity == null) return;
        // These activity result codes count as no error, so nothing is shown or changed for them.
        if (statusCode == Activity.RESULT_OK || statusCode == Activity.RESULT_CANCELED) return;
        switch (statusCode) {
            case CommonStatusCodes.SIGN_IN_REQUIRED:
                break;
            case CommonStatusCodes.DEVELOPER_ERROR:
                if (!silent) {
                    BaseGameUtils.showAlert(activity, activity.getString(R.string.app_misconfigured));
                }
                break;
            case CommonStatusCodes.INVALID_ACCOUNT:
                if (!silent) {
                    BaseGameUtils.showActivityResultError(activity, requestCode, statusCode, R.string.sign_in_failed);
                }
                return;
            case CommonStatusCodes.NETWORK_ERROR:
            case CommonStatusCodes.TIMEOUT:
                if (!silent) {
                    BaseGameUtils.showActivityResultError(activity, requestCode, statusCode, R.string.network_error);
                }
                return;
            case CommonStatusCodes.INTERRUPTED:
                if (!silent) {
                    BaseGameUtils.showActivityResultError(activity, requestCode, statusCode, R.string.sign_in_interrupted);
                }
                return;
            case CommonStatusCodes.CANCELED:
                // Only a canceled sign-in (request 9001) turns the feature off with
                // setEnabled(false) and storeEnabled(true); a canceled achievements request
                // returns without any change.
                if (requestCode == 9001) {
                    setEnabled(false);
                    storeEnabled(true);
                    if (!silent) {
                        BaseGameUtils.showActivityResultError(activity, requestCode, statusCode, R.string.sign_in_canceled);
                    }
                }
                return;
            case CommonStatusCodes.INTERNAL_ERROR:
            case CommonStatusCodes.ERROR:
            case CommonStatusCodes.API_NOT_CONNECTED:
                // Unlike the other error codes, these three also call markOnline before showing
                // the generic message in default.
                markOnline();
                // falls through
            default:
                if (!silent) {
                    BaseGameUtils.showActivityResultError(activity, requestCode, statusCode, R.string.generic_error);
                }
                return;
        }
        // Sign-in required (also reached after a developer error)
        if (!signingIn) {
            Logcat.warning("GooglePlayApi", "Sign in required");
            // Without an interactive flow this tries again silently: applyOptOut(false) reaches
            // startSilentSignIn, provided the activity and sign-in client exist and canSend is
            // false.
            applyOptOut(false);
        } else {
            if (!silent) {
                BaseGameUtils.showActivityResultError(activity, requestCode, statusCode, R.string.sign_in_error);
            }
            signingIn = false;
        }
    }

    /**
     * Ends any sign-in flow. For a non-null account it builds the players, achievements and games
     * clients bound to that account; a null account only shows the sign-in error.
     */
    private void onSignedIn(GoogleSignInAccount account) {
        Activity activity = activityRef.get();
        if (activity == null) return;
        signingIn = false;
        if (account != null) {
            playersClient = Games.getPlayersClient(activity, account);
            achievementsClient = Games.getAchievementsClient(activity, account);
            gamesClient = Games.getGamesClient(activity, account);
            // Lets the Games SDK draw its pop-ups, such as achievement banners, over this
            // activity's root view.
            gamesClient.setViewForPopups(activity.getWindow().getDecorView().getRootView());
            // The override below also clears signingIn and logs the connection as successful.
            markOffline();
        } else {
            BaseGameUtils.showActivityResultError(activity, 9001, Activity.RESULT_OK, R.string.sign_in_error);
        }
    }

    /**
     * Receives the achievements-screen intent requested in performDispatch and starts it through
     * achievementsLauncher, whose result reaches onAchievementLaunchResult. A resolvable failure
     * starts its resolution with request code 9002. Any other ApiException, or a resolution that
     * cannot be sent, goes to handleSignInError with dialogs shown.
     */
    private void onAchievementsResult(final Activity activity, Task<Intent> task) {
        try {
            Intent intent = task.getResult(ApiException.class);
            achievementsLauncher.launch(intent);
        } catch (ApiException apiException) {
            try {
                if (apiException instanceof ResolvableApiException) {
                    ((ResolvableApiException) apiException).startResolutionForResult(activity, 9002);
                } else {
                    handleSignInError(false, 9002, apiException.getStatusCode());
                }
            } catch (IntentSender.SendIntentException exception) {
                handleSignInError(false, 9002, apiException.getStatusCode());
            }
        } catch (ActivityNotFoundException e) {
            Toast.makeText(getContext(), R.string.generic_error, Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Handles the interactive sign-in result. Games-specific result codes are handled first and
     * end processing. Otherwise the intent is parsed: success signs in, a status with a resolution
     * starts it under 9001, and anything else, including a missing intent, turns the feature off
     * and shows a canceled message.
     */
    private void onSignInResult(ComponentActivity activity, ActivityResult result) {
        // The signed in account is stored in the result.
        if (handleSignInResolution(activity, 9001, result.getResultCode())) return;
        Intent intent = result.getData();
        GoogleSignInResult signInResult = intent == null ? null : Auth.GoogleSignInApi.getSignInResultFromIntent(intent);
        Logcat.info("GoogleGameApi", String.format("Signed-in: %b (SignInLauncher)", canSend()));
        if (signInResult != null && signInResult.isSuccess()) {
            onSignedIn(signInResult.getSignInAccount());
        } else if (signInResult != null && signInResult.getStatus().hasResolution()) {
            Logcat.info("GoogleGameApi", "Resolution available. Attempting to fix SIGN_IN_REQUIRED");
            try {
                signInResult.getStatus().startResolutionForResult(activity, 9001);
            } catch (IntentSender.SendIntentException e) {
                // If the resolution cannot be started, the flow ends as a failed sign-in: feature
                // disabled, signingIn cleared, error shown.
                setEnabled(false);
                storeEnabled(true);
                signingIn = false;
                Logcat.warning("GoogleGameApi", "Unable to send Intent");
                BaseGameUtils.showActivityResultError(activity, 9001, Activity.RESULT_OK, R.string.sign_in_error);
            }
        } else {
            setEnabled(false);
            storeEnabled(true);
            signingIn = false;
            BaseGameUtils.showActivityResultError(activity, 9001, Activity.RESULT_OK, R.string.sign_in_canceled);
        }
    }

    /**
     * Completion handler for startSilentSignIn. A successful task signs in directly. A failed task
     * falls back to the interactive launcher only when isEnabled() is true and isStoredEnabled()
     * is false; the cancel paths in this class call setEnabled(false) and storeEnabled(true).
     */
    private void onSilentSignIn(ComponentActivity activity, Task<GoogleSignInAccount> task) {
        if (task.isSuccessful()) {
            Logcat.info("GoogleGameApi", String.format("Signed-in (on complete): %b", canSend()));
            try {
                GoogleSignInAccount account = task.getResult(ApiException.class);
                onSignedIn(account);
            } catch (ApiException apiException) {
                try {
                    if (apiException instanceof ResolvableApiException) {
                        ((ResolvableApiException) apiException).startResolutionForResult(activity, 9001);
                    } else {
                        // silent is true on this path, so state changes still apply but the user
                        // sees no dialog for a background attempt.
                        handleSignInError(true, 9001, apiException.getStatusCode());
                    }
                } catch (IntentSender.SendIntentException exception) {
                    handleSignInError(true, 9001, apiException.getStatusCode());
                }
            }
        } else {
            Logcat.info("GoogleGameApi", "Silent sign-in failed. Please sign in manually.");
            if (isEnabled() && !isStoredEnabled()) {
                try {
                    signInLauncher.launch(signInClient.getSignInIntent());
                } catch (ActivityNotFoundException e) {
                    Toast.makeText(getContext(), R.string.generic_error, Toast.LENGTH_LONG).show();
                }
            }
        }
    }

    /**
     * Asks the sign-in client for an account without showing UI. The listener is bound to the
     * activity, so it is removed if the activity stops before the task finishes.
     */
    private void startSilentSignIn() {
        final ComponentActivity activity = activityRef.get();
        if (activity == null || signInClient == null) return;
        Logcat.info("GoogleGameApi", String.format("Signed-in: %b", canSend()));
        Task<GoogleSignInAccount> signInTask = signInClient.silentSignIn();
        signInTask.addOnCompleteListener(activity, (result) -> onSilentSignIn(activity, result));
    }

    /**
     * Only the four Games result codes in handleSignInResolution matter here; any other result
     * from the achievements screen is ignored, and the leaderboard handler below works the same
     * way.
     */
    private void onAchievementLaunchResult(ComponentActivity activity, ActivityResult result) {
        handleSignInResolution(activity, 9002, result.getResultCode());
    }

    private void onLeaderboardLaunchResult(ComponentActivity activity, ActivityResult result) {
        handleSignInResolution(activity, 9003, result.getResultCode());
    }

    /**
     * A value of true starts the interactive sign-in and sets signingIn; false tries a silent
     * sign-in. Both are skipped while an interactive flow runs or canSend already sees an account.
     * Without an activity or a sign-in client nothing happens, not even the base call.
     */
    @Override
    public void applyOptOut(boolean value) {
        Activity activity = activityRef.get();
        if (activity == null || signInClient == null) return;
        super.applyOptOut(value);
        if (signingIn) {
            Logcat.info("GoogleGameApi", "Still in the sign-in flow");
            return;
        }
        if (canSend()) {
            Logcat.info("GoogleGameApi", "Already signed in!");
            return;
        }
        if (value) {
            // Set before launching, so a second call during the flow returns early at the check
            // above.
            signingIn = true;
            Logcat.info("GoogleGameApi", "Explicitly signing in...");
            try {
                signInLauncher.launch(signInClient.getSignInIntent());
            } catch (ActivityNotFoundException e) {
                Toast.makeText(getContext(), R.string.generic_error, Toast.LENGTH_LONG).show();
            }
        } else {
            startSilentSignIn();
        }
    }

    @Override
    protected void onStartWork() {
        super.onStartWork();
        // Each start of work begins with a silent sign-in attempt.
        startSilentSignIn();
    }

    /**
     * Runs whatever the outcome of the sign-out task; it only clears signingIn.
     */
    private void onSignOutComplete(Task<Void> task) {
        signingIn = false;
    }

    @Override
    protected void onRetry() {
        super.onRetry();
    }

    /**
     * After the base call, signs the account out when a client exists and canSend sees an account.
     * signingIn is cleared at once if the sign-out task has already succeeded, otherwise when it
     * completes.
     */
    @Override
    public void applyOptIn(boolean value) {
        super.applyOptIn(value);
        if (signInClient != null && canSend()) {
            Task<Void> signOutTask = signInClient.signOut();
            if (!signOutTask.isSuccessful()) {
                signOutTask.addOnCompleteListener(this::onSignOutComplete);
            } else {
                signingIn = false;
            }
        } else Logcat.info("signOutUser", "User wasn't signed in!");
    }

    /**
     * Handles the four Games result codes shared by the sign-in, achievements and leaderboard
     * screens, and returns true when one matched so callers stop processing. Every matching branch
     * clears signingIn. Reconnect required tries again silently, sign-in failed also disables the
     * feature, and the other two only show a message. Any other code returns false with no change.
     */
    boolean handleSignInResolution(Activity activity, int requestCode, int resultCode) {
        if (resultCode == GamesActivityResultCodes.RESULT_APP_MISCONFIGURED) {
            signingIn = false;
            BaseGameUtils.showActivityResultError(activity, requestCode, resultCode, R.string.app_misconfigured);
            return true;
        } else if (resultCode == GamesActivityResultCodes.RESULT_RECONNECT_REQUIRED) {
            signingIn = false;
            Logcat.info("GooglePlayApi", "Reconnect required. Reconnecting...");
            startSilentSignIn();
            return true;
        } else if (resultCode == GamesActivityResultCodes.RESULT_NETWORK_FAILURE) {
            signingIn = false;
            BaseGameUtils.showActivityResultError(activity, requestCode, resultCode, R.string.generic_error);
            return true;
        } else if (resultCode == GamesActivityResultCodes.RESULT_SIGN_IN_FAILED) {
            setEnabled(false);
            storeEnabled(true);
            signingIn = false;
            BaseGameUtils.showActivityResultError(activity, requestCode, resultCode, R.string.sign_in_failed);
            return true;
        }
        return false;
    }

    @Override
    protected void onRelease() {
        // onStop recreates signInClient, but the launchers are registered only in the constructor.
        signInClient = null;
        achievementsClient = null;
        playersClient = null;
        gamesClient = null;
        signInLauncher = null;
        achievementsLauncher = null;
        leaderboardLauncher = null;
        super.onRelease();
    }

    @Override
    public void markOnline() {
        super.markOnline();
    }

    @Override
    public void markOffline() {
        super.markOffline();
        // Clearing signingIn here ends any explicit flow, whatever path reported success.
        signingIn = false;
        Logcat.info("GooglePlayApi", "Connection successful.");
    }

    @Override
    protected void performSendWithArgs(String identifier, int steps, int target) {
        // Dropped with a log entry until sign-in has created the client. steps is the total of
        // steps the achievement stands at.
        if (achievementsClient == null) {
            Log.e("doShowLeaderboard", "mAchievmentsClient is null! (sign-in code is broken)");
            return;
        }
        // setSteps sets the absolute step count, so repeating a call with the same value adds no
        // steps.
        achievementsClient.setSteps(identifier, steps);
    }

    @Override
    protected void performSend(String identifier) {
        // Same guard as above: without a client the unlock is dropped and only logged.
        if (achievementsClient == null) {
            Log.e("doShowLeaderboard", "mAchievementsClient is null! (sign-in code is broken)");
            return;
        }
        achievementsClient.unlock(identifier);
    }

    /**
     * True only when a context exists and Play Services reports SUCCESS. Any other status, such as
     * a missing or outdated install, counts as unavailable, and a NullPointerException during the
     * check is reported as false too.
     */
    @Override
    public boolean isAvailable() {
        try {
            Context context = getContext();
            return context != null && GoogleApiAvailability.getInstance().isGooglePlayServicesAvailable(context) == ConnectionResult.SUCCESS;
        } catch (NullPointerException e) {
            return false;
        }
    }

    @Override
    public void onCreate(Context context) {
        Logcat.info("GoogleGameApiClientManager", "onResume");
        super.onCreate(context);
        startWhenOnline();
    }

    @Override
    public void onStart(Context context) {
        super.onStart(context);
        Logcat.info("GoogleGameApiClientManager", "onStart");
    }

    @Override
    protected void performDispatch() {
        // Opens the achievements screen only when an account is known and the activity is alive.
        // The intent is requested asynchronously and handed to onAchievementsResult; with no
        // account nothing happens and nothing is logged.
        final Activity activity = activityRef.get();
        if (canSend() && activity != null) {
            if (achievementsClient == null) {
                Log.e("doShowAchievements", "mAchievementsClient is null! (sign-in code is broken)");
            } else {
                achievementsClient.getAchievementsIntent().addOnCompleteListener((task) -> onAchievementsResult(activity, task));
            }
        }
    }

    @Override
    public void onResume(Context context) {
        Logcat.info("GoogleGameApiClientManager", "onDestroy");
        // Only the context this manager was built with releases resources and reaches the base
        // onResume; calls for any other context are ignored.
        if (context == getContext()) {
            releaseResources();
            super.onResume(context);
        }
    }

    @Override
    public void onPause(Context context) {
        Logcat.info("GoogleGameApiClientManager", "onPause");
        super.onPause(context);
    }

    @Override
    public void onStop(Context context) {
        Logcat.info("GoogleGameApiClientManager", "onCreate");
        super.onStop(context);
        // Builds the sign-in client with the default Games options and records the activity
        // weakly. The context must be both an Activity and a ComponentActivity for the two casts.
        GoogleSignInOptions defaultOptions = new GoogleSignInOptions.Builder(GoogleSignInOptions.DEFAULT_GAMES_SIGN_IN).build();
        signInClient = GoogleSignIn.getClient(((Activity) context), defaultOptions);
        activityRef = new WeakReference<>((ComponentActivity) context);
    }

    @Override
    public void onDestroy(Context context) {
        Logcat.info("GoogleGameApiClientManager", "onStop");
        retryWhenOnline();
        super.onDestroy(context);
    }

    @Override
    public boolean canSend() {
        // Looks only at the account GoogleSignIn last cached for this activity, not at the clients
        // from onSignedIn, so it can be true while achievementsClient is still null.
        Activity activity = activityRef.get();
        return activity != null && GoogleSignIn.getLastSignedInAccount(activity) != null;
    }

    /**
     * The context must be a ComponentActivity that has not started yet, since the constructor
     * casts it and registers launchers on it.
     */
    public static GoogleGameApiClientManager create(Context context) {
        return new GoogleGameApiClientManager(context);
    }
}
