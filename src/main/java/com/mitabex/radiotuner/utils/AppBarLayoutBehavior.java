package com.mitabex.radiotuner.utils;

import com.google.android.material.appbar.AppBarLayout;

/**
 * Behaviour of the app bar that scrolls with the content.
 */
public class AppBarLayoutBehavior extends AppBarLayout.Behavior {

    public AppBarLayoutBehavior() {
        super();
    }
}
