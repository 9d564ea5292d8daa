/*
 * Shows a consent dialog for ads that cannot be cancelled, and passes each button press to the
 * host context. onAttach takes that host as the listener and onDetach drops it. onViewCreated
 * binds one shared click handler to the buttons, and onDestroyView unbinds it. dispatchClick
 * matches the pressed view by reference and calls the matching callback, or does nothing once the
 * listener is gone. The isFree flag, carried in the arguments bundle, decides whether the
 * more_info button is wired at all.
 */
package me.zalbevex.gameutils;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;

public class AdConsentDialogFragment extends DialogFragment
{

    /**
     * Adds ad-specific choices to the opt-out and dismiss callbacks inherited from
     * BaseConsentListener; dispatchClick calls at most one of them per press.
     */
    public static interface AdConsentActionListener extends BaseConsentListener
    {
        public abstract void onAdsAccepted();
        public abstract void onAdsDeclined();
        public abstract void onAdsInfo();
    }

    private AdConsentActionListener listener;
    /**
     * When false, the more_info button is never looked up or given a listener, so pressing it
     * reaches nothing.
     */
    private boolean isFree;

    public AdConsentDialogFragment()
    {
        super();
        // Back presses and touches outside the dialog do not close it, so a button must be chosen.
        setCancelable(false);
        setStyle(STYLE_NORMAL, R.style.ConsentDialog);

        // newInstanceWithFreeFlag sets the arguments only after this constructor returns, so on
        // that path the bundle here is null and isFree starts as true until onViewCreated reads
        // the flag.
        Bundle args = getArguments();
        if (args != null && args.containsKey("isFree"))
            isFree = args.getBoolean("isFree");
        else isFree = true;
    }

    public static AdConsentDialogFragment newInstance()
    {
        return newInstanceWithFreeFlag(true);
    }

    /**
     * Stores the flag under the "isFree" key that the constructor and onViewCreated read; without
     * that key both keep the default of true.
     */
    public static AdConsentDialogFragment newInstanceWithFreeFlag(boolean isFree)
    {
        AdConsentDialogFragment fragment = new AdConsentDialogFragment();
        Bundle args = new Bundle();
        args.putBoolean("isFree", isFree);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle state)
    {
        return inflater.inflate(R.layout.dialog_ad_consent, container);
    }

    @Override
    public void onDestroyView()
    {
        super.onDestroyView();
        View view = getView();
        if (view == null)
            return;

        Button acceptAds = view.findViewById(R.id.accept_ads);
        Button declineAds = view.findViewById(R.id.decline_ads);
        // Mirrors onViewCreated: when isFree is false, more_info never got a listener, so it is
        // not looked up here either.
        Button moreInfo = (isFree) ? view.findViewById(R.id.more_info) : null;
        Button optOut = view.findViewById(R.id.opt_out);
        TextView dismiss = view.findViewById(R.id.dismiss);
        acceptAds.setOnClickListener(null);
        optOut.setOnClickListener(null);
        if (moreInfo != null)
            moreInfo.setOnClickListener(null);
        declineAds.setOnClickListener(null);
        dismiss.setOnClickListener(null);
    }

    @Override
    public void onDetach()
    {
        super.onDetach();
        listener = null;
    }

    @Override
    public void onViewCreated(final View view, Bundle state)
    {
        super.onViewCreated(view, state);

        // arguments are only available after construction
        Bundle args = getArguments();
        // Without the key, isFree keeps the constructor's default of true.
        if (args != null && args.containsKey("isFree"))
            isFree = args.getBoolean("isFree");

        final Button acceptAds = view.findViewById(R.id.accept_ads);
        final Button declineAds = view.findViewById(R.id.decline_ads);
        final Button moreInfo = (isFree) ? view.findViewById(R.id.more_info) : null;
        final Button optOut = view.findViewById(R.id.opt_out);
        final TextView dismiss = view.findViewById(R.id.dismiss);
        // One lambda serves every button and captures the views, so dispatchClick can compare the
        // clicked view by reference.
        View.OnClickListener clicked = (clickedView) -> dispatchClick(
                acceptAds, declineAds, optOut, moreInfo, dismiss, clickedView
        );
        acceptAds.setOnClickListener(clicked);
        declineAds.setOnClickListener(clicked);
        optOut.setOnClickListener(clicked);
        dismiss.setOnClickListener(clicked);
        if (moreInfo != null)
            moreInfo.setOnClickListener(clicked);
    }

    private void dispatchClick(Button acceptAds,
                               Button declineAds,
                               Button optOut,
                               Button moreInfo,
                               TextView dismiss,
                               View clickedView) {
        // Presses that arrive after onDetach cleared the listener are ignored.
        if (listener == null)
            return;
        if (clickedView == acceptAds)
        {
            listener.onAdsAccepted();
        }
        else if (clickedView == declineAds)
        {
            listener.onAdsDeclined();
        }
        else if (clickedView == optOut)
        {
            listener.onOptOut();
        }
        else if (clickedView == moreInfo)
        {
            listener.onAdsInfo();
        }
        else if (clickedView == dismiss)
        {
            listener.onDismiss();
        }
    }

    @Override
    public Dialog onCreateDialog(Bundle state)
    {
        Dialog dialog = super.onCreateDialog(state);
        dialog.setTitle(R.string.consent_title);
        return dialog;
    }

    @Override
    public void onAttach(Context context)
    {
        super.onAttach(context);
        // Throws ClassCastException if the host context does not implement
        // AdConsentActionListener.
        listener = (AdConsentActionListener) context;
    }
}
