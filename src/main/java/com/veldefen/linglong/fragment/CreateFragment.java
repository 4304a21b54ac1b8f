/*
 * Inflates fragment_create_layout as this fragment's view, passing false so the host attaches it
 * to the container; the activity-created override adds nothing beyond the parent call.
 */
package com.veldefen.linglong.fragment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.veldefen.linglong.R;

public class CreateFragment extends BaseFragment2{

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_create_layout, container, false);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
    }
}
