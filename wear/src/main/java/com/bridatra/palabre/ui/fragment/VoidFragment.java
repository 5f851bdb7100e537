/*
 * Placeholder page that only inflates the empty fragment_void layout; the pager returns it for
 * cells that have no article to show.
 */
package com.bridatra.palabre.ui.fragment;

import android.app.Fragment;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.bridatra.palabre.R;

public class VoidFragment extends Fragment {

    public static VoidFragment newInstance() {
        return new VoidFragment();
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_void, null);
    }
}
