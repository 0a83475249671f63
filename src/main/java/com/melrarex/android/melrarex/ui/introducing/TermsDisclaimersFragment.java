/*
 * Shows the terms step, where four switches must all be on before the agree button is enabled. A
 * separate checkbox for image-upload consent is saved on every click. In the agreement text, the
 * terms-of-use and privacy-policy phrases open their own screens. Agreeing stores the acceptance
 * flag and time in PreferenceManager, then asks IntroducingActivity to advance to the connect
 * step. Back goes through the activity so its fragment stack stays in step.
 */
package com.melrarex.android.melrarex.ui.introducing;

import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v7.widget.AppCompatCheckBox;
import android.support.v7.widget.SwitchCompat;
import android.text.Spannable;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.TextView;

import com.melrarex.android.melrarex.R;
import com.melrarex.android.melrarex.ui.PrivacyPolicyActivity;
import com.melrarex.android.melrarex.ui.TermsOfUseActivity;
import com.melrarex.android.melrarex.ui.settings.PreferenceManager;

import java.util.Date;

public class TermsDisclaimersFragment extends Fragment implements CompoundButton.OnCheckedChangeListener {
    public static final String TAG = "CCC: " + TermsDisclaimersFragment.class.getSimpleName();

    public static TermsDisclaimersFragment newInstance() {
        Bundle args = new Bundle();
        TermsDisclaimersFragment fragment = new TermsDisclaimersFragment();
        fragment.setArguments(args);
        return fragment;
    }

    private AppCompatCheckBox chAllowImageUpload;
    private SwitchCompat firstSwitcher;
    private SwitchCompat secondSwitcher;
    private SwitchCompat thirdSwitcher;
    private SwitchCompat fourthSwitcher;
    private Button btnAgree;

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_terms_disclaimers, container, false);
        chAllowImageUpload = view.findViewById(R.id.cb_allow_to_upload);
        // Saved on each click whatever the switches show, so consent is stored even if the user
        // never agrees to the terms.
        chAllowImageUpload.setOnClickListener(v -> {
            PreferenceManager.getInstance().saveImageUploadAcceptance(chAllowImageUpload.isChecked());
        });

        firstSwitcher = view.findViewById(R.id.sc_term_of_use);
        // All four switches share this fragment's onCheckedChanged, which recomputes the agree
        // button's state from them.
        firstSwitcher.setOnCheckedChangeListener(this);
        secondSwitcher = view.findViewById(R.id.sc_adult_supervision);
        secondSwitcher.setOnCheckedChangeListener(this);
        thirdSwitcher = view.findViewById(R.id.sc_safety_devices);
        thirdSwitcher.setOnCheckedChangeListener(this);
        fourthSwitcher = view.findViewById(R.id.sc_degraded);
        fourthSwitcher.setOnCheckedChangeListener(this);

        TextView firstConfirmation = view.findViewById(R.id.tv_term_of_use);
        setClickableSpan(firstConfirmation);

        view.findViewById(R.id.tv_back).setOnClickListener(v -> {
            if (getActivity() != null) {
                getActivity().onBackPressed();
            }
        });
        btnAgree = view.findViewById(R.id.btn_terms_agree);
        btnAgree.setOnClickListener(v -> {
            Log.d(TAG, "Terms have been approved");
            // The flag and timestamp are written before advancing, and only from this button,
            // which onCheckedChanged turns on once all four switches are on.
            PreferenceManager.getInstance().saveTermsAccepted(true);
            PreferenceManager.getInstance().saveTermsAcceptedTime(new Date());
            if (getActivity() != null) {
                ((IntroducingActivity) getActivity()).onNextClick();
            }
        });
        return view;
    }

    private void setClickableSpan(TextView firstConfirmation) {
        String iAgree = getString(R.string.i_agree);
        String termsOfUseLbl = getString(R.string.terms_of_use);
        String privacyPolicyLbl = getString(R.string.nav_privacy_policy);

        // LinkMovementMethod lets the ClickableSpans receive taps, and the SPANNABLE buffer type
        // makes getText return a Spannable so the cast below holds.
        firstConfirmation.setMovementMethod(LinkMovementMethod.getInstance());
        firstConfirmation.setText(iAgree, TextView.BufferType.SPANNABLE);
        Spannable mySpannable = (Spannable) firstConfirmation.getText();

        ClickableSpan myClickableTermsOfUse;
        ClickableSpan myClickablePrivacyPolicy;

        if (iAgree.contains(termsOfUseLbl) && iAgree.contains(privacyPolicyLbl)) {
            int startTermsOfUsePosition = iAgree.indexOf(termsOfUseLbl);
            int endTermsOfUsePosition = startTermsOfUsePosition + termsOfUseLbl.length();
            myClickableTermsOfUse = new ClickableSpan() {
                @Override
                public void onClick(View widget) {
                    TermsOfUseActivity.start(getActivity());
                }
            };
            // add span
            mySpannable.setSpan(
                    myClickableTermsOfUse,
                    startTermsOfUsePosition,
                    endTermsOfUsePosition,
                    Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

            // Built like the first span; EXCLUSIVE_EXCLUSIVE keeps text inserted at either edge
            // out of the link.
            int startPrivacyPolicyPosition = iAgree.indexOf(privacyPolicyLbl);
            int endPrivacyPolicyPosition = startPrivacyPolicyPosition + privacyPolicyLbl.length();
            myClickablePrivacyPolicy = new ClickableSpan() {
                @Override
                public void onClick(View widget) {
                    PrivacyPolicyActivity.start(getContext());
                }
            };
            // add span
            mySpannable.setSpan(
                    myClickablePrivacyPolicy,
                    startPrivacyPolicyPosition,
                    endPrivacyPolicyPosition,
                    Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        }
    }

    @Override
    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        // Any uncheck disables the button, and a check enables it only once all four are on. For
        // example, three on plus the fourth turned on enables it, and turning any one off disables
        // it again.
        if (isAllSwitchersChecked()) {
            btnAgree.setEnabled(true);
        }
        if (isChecked) {
            if (isAllSwitchersChecked()) btnAgree.setEnabled(true);
        } else {
            btnAgree.setEnabled(false);
        }
    }

    private boolean isAllSwitchersChecked() {
        return firstSwitcher.isChecked()
                && secondSwitcher.isChecked()
                && thirdSwitcher.isChecked()
                && fourthSwitcher.isChecked();
    }

}
