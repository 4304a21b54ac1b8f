// Stand-in for the Fragmentation library's SwipeBackFragment (me.yokeyword.fragmentation_swipeback).
package me.yokeyword.fragmentation_swipeback;

import android.view.View;

import me.yokeyword.fragmentation.SupportFragment;

/** A SupportFragment whose content view may be wrapped for swipe-to-close; here the view is used as it is. */
public class SwipeBackFragment extends SupportFragment {

    protected View attachToSwipeBack(View view) {
        return view;
    }
}
