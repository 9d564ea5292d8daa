/*
 * Shows an analytics consent dialog that cannot be cancelled, and passes each button press to the
 * host context, which must implement AnalyticsConsentListener. The host is taken in onAttach and
 * released in onDetach. onViewCreated wires all four buttons to one handler, and onDestroyView
 * removes it. dispatchClick finds the pressed view by reference and calls the matching callback,
 * or nothing once the listener is null. ConsentManager adds this dialog under the "analytics
 * consent" tag, either directly or after the ad dialog is answered.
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

public class AnalyticsConsentDialogFragment extends DialogFragment
{

    /**
     * dispatchClick calls at most one callback per press, chosen from these two and the inherited
     * onOptOut and onDismiss.
     */
    public interface AnalyticsConsentListener extends BaseConsentListener
    {
        public abstract void onAgreeAnalytics();
        public abstract void onDeclineAnalytics();
    }

    private AnalyticsConsentListener listener;

    public AnalyticsConsentDialogFragment()
    {
        super();
        setCancelable(false);
        setStyle(STYLE_NORMAL, R.style.ConsentDialog);
    }

    public static AnalyticsConsentDialogFragment newInstance()
    {
        return new AnalyticsConsentDialogFragment();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle state)
    {
        return inflater.inflate(R.layout.dialog_analytics_consent, container);
    }

    @Override
    public void onDestroyView()
    {
        super.onDestroyView();

        View view = getView();
        if (view == null)
            return;

        final Button acceptAnalytics = view.findViewById(R.id.accept_analytics);
        final Button declineAnalytics = view.findViewById(R.id.decline_analytics);
        final Button optOut = view.findViewById(R.id.opt_out);
        final TextView dismiss = view.findViewById(R.id.dismiss);
        // After this the buttons no longer hold the handler, which captures this fragment.
        acceptAnalytics.setOnClickListener(null);
        optOut.setOnClickListener(null);
        declineAnalytics.setOnClickListener(null);
        dismiss.setOnClickListener(null);
    }

    @Override
    public void onDetach()
    {
        super.onDetach();
        listener = null;
    }

    @Override
    public void onViewCreated(View view, Bundle state)
    {
        super.onViewCreated(view, state);

        final Button acceptAnalytics = view.findViewById(R.id.accept_analytics);
        final Button declineAnalytics = view.findViewById(R.id.decline_analytics);
        final Button optOut = view.findViewById(R.id.opt_out);
        final TextView dismiss = view.findViewById(R.id.dismiss);
        // Captures the four views so dispatchClick can match the clicked view by reference.
        View.OnClickListener clicked = (clickedView) -> dispatchClick(
                acceptAnalytics, declineAnalytics, optOut, dismiss, clickedView
        );
        acceptAnalytics.setOnClickListener(clicked);
        declineAnalytics.setOnClickListener(clicked);
        optOut.setOnClickListener(clicked);
        dismiss.setOnClickListener(clicked);
    }

    private void dispatchClick(Button acceptAnalytics, Button declineAnalytics,
                               Button optOut, TextView dismiss, View clickedView) {
        // Presses that arrive after onDetach are dropped.
        if (listener == null)
            return;
        if (clickedView == acceptAnalytics)
        {
            listener.onAgreeAnalytics();
        }
        else if (clickedView == declineAnalytics)
        {
            listener.onDeclineAnalytics();
        }
        else if (clickedView == optOut)
        {
            listener.onOptOut();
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
        // Uses the same consent_title string as the ad dialog.
        dialog.setTitle(R.string.consent_title);
        return dialog;
    }

    @Override
    public void onAttach(Context context)
    {
        super.onAttach(context);
        // Throws ClassCastException when the host context does not implement
        // AnalyticsConsentListener.
        listener = (AnalyticsConsentListener) context;
    }
}
