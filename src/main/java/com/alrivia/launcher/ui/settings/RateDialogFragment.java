/*
 * Shows the rate dialog with two tappable views. onClick matches the tapped view against the two
 * stored references to choose between rating and sending feedback.
 */
package com.alrivia.launcher.ui.settings;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.style.ForegroundColorSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.alrivia.ios.launcher.R;

/**
 * Rate dialog: the rate button opens the store page (the web page without a store app), and the
 * feedback line opens a mail app.
 */
public class RateDialogFragment extends DialogFragment implements View.OnClickListener {

    private View rateButton;
    private TextView feedbackText;
    private String contactEmail = "feedback@mail.example";

    /**
     * Plain factory; the fragment carries no arguments.
     */
    public static RateDialogFragment newInstance() {
        return new RateDialogFragment();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.rate_dialog, container);
    }


    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        feedbackText = (TextView) view.findViewById(R.id.feedback_text);
        feedbackText.setText(buildFeedbackText());
        feedbackText.setOnClickListener(this);

        rateButton = view.findViewById(R.id.rate_button);
        rateButton.setOnClickListener(this);
    }

    /**
     * Colors the last 16 characters, indices 22 to 38 of the 38-character line, in blue_i.
     */
    private Spannable buildFeedbackText() {
        Spannable beforeFirstLink = new SpannableString("Have any problems with app? Contact us");
        beforeFirstLink.setSpan(new
                        ForegroundColorSpan(android.support.v4.content.ContextCompat.getColor(getContext(), R.color.blue_i)),
                beforeFirstLink.length() - 16, beforeFirstLink.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        return beforeFirstLink;
    }

    @Override
    public void onClick(View v) {
        // Identity checks against the views stored in onViewCreated.
        if (v == feedbackText) {
            sendFeedbackEmail();
        } else if (v == rateButton) {
            try {
                startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + getContext().getPackageName())));
            } catch (ActivityNotFoundException noStore) {
                // No store app: the store's web page instead.
                startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=" + getContext().getPackageName())));
            }
        }
    }

    /**
     * Builds a mailto URI with an encoded subject and shows a chooser only if some app handles
     * SENDTO; with no such app, the tap does nothing.
     */
    private void sendFeedbackEmail() {
        Uri uri = Uri.parse("mailto:" + contactEmail
                + "?subject=" + Uri.encode("iOS 12 Lock Screen"));

        Intent feedbackIntent = new Intent(Intent.ACTION_SENDTO);
        feedbackIntent.setData(uri);

        if (feedbackIntent.resolveActivity(getContext().getPackageManager()) != null) {
            startActivity(Intent.createChooser(feedbackIntent, "Send ic_message"));
        }
    }

}
