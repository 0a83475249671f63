/*
 * Shows the device-connection step of the introduction. Its scan button asks the hosting
 * IntroducingActivity to advance, which at this step checks camera permission and starts the
 * barcode scanner. Its back label goes through the activity's back handling so the fragment id
 * stack stays in step.
 */
package com.melrarex.android.melrarex.ui.introducing;

import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.melrarex.android.melrarex.R;

public class ConnectToDeviceFragment extends Fragment {

    public static ConnectToDeviceFragment newInstance() {

        Bundle args = new Bundle();
        ConnectToDeviceFragment fragment = new ConnectToDeviceFragment();
        fragment.setArguments(args);
        return fragment;
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_connect_to_device, container, false);
        // The cast assumes IntroducingActivity hosts this fragment; when the fragment is detached,
        // getActivity returns null and the tap is ignored.
        view.findViewById(R.id.btn_scan).setOnClickListener(v -> {
            if (getActivity() != null) {
                Log.d("ConnectToDeviceFragment", "onClick: ");
                ((IntroducingActivity) getActivity()).onNextClick();
            }
        });
        view.findViewById(R.id.tv_back).setOnClickListener(v -> {
            if (getActivity() != null) {
                getActivity().onBackPressed();
            }
        });
        return view;
    }
}
