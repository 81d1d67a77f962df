// Stands in for the relative-popup-window library: a PopupWindow placed relative to an anchor view.
package com.labo.kaji.relativepopupwindow;

import android.content.Context;
import android.view.View;
import android.widget.PopupWindow;

public class RelativePopupWindow extends PopupWindow {

    public RelativePopupWindow(Context context) {
        super(context);
    }

    /** vertPos 1 = above the anchor, otherwise below; horizPos 0 = centred on it, otherwise left-aligned. */
    public void showOnAnchor(View anchor, int vertPos, int horizPos) {
        View content = getContentView();
        int unspecified = View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED);
        content.measure(unspecified, unspecified);
        int xOff = horizPos == 0 ? (anchor.getWidth() - content.getMeasuredWidth()) / 2 : 0;
        int yOff = vertPos == 1 ? -(anchor.getHeight() + content.getMeasuredHeight()) : 0;
        showAsDropDown(anchor, xOff, yOff);
    }
}
