// The app bar behaviour that MainActivity and FragmentTabLayout set in code.
package com.mitabex.radiotuner.utils;

import com.google.android.material.appbar.AppBarLayout;

public class AppBarLayoutBehavior extends AppBarLayout.Behavior {

    public AppBarLayoutBehavior() {
        super();
    }
}
