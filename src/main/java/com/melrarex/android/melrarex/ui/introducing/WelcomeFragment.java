/*
 * Shows the first introduction screen, whose next button asks the hosting IntroducingActivity to
 * move on to the terms step.
 */
package com.melrarex.android.melrarex.ui.introducing;

import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.melrarex.android.melrarex.R;

public class WelcomeFragment extends Fragment {

    public static WelcomeFragment newInstance() {
        return new WelcomeFragment();
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_welcome, container, false);
        // The cast assumes IntroducingActivity hosts this fragment; when it is detached,
        // getActivity returns null and the tap is ignored.
        view.findViewById(R.id.btn_welcome_next).setOnClickListener(v -> {
            if (getActivity() != null) {
                ((IntroducingActivity) getActivity()).onNextClick();
            }
        });
        return view;
    }
}
