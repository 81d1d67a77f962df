/*
 * Fragment whose view is only the lyt_music_player layout, inflated without attaching to the
 * container; it keeps no state and handles no events of its own.
 */
package com.mitabex.radiotuner.fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;

import com.mitabex.radiotuner.R;

public class FragmentMusicPlayer extends Fragment {

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.lyt_music_player, container, false);
    }
}
