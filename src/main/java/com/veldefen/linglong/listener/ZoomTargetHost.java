package com.veldefen.linglong.listener;

import android.view.View;
import android.widget.ImageView;

/**
 * The page ZoomAnimator zooms into: it supplies the three image views the snapshots are shown in
 * (laid out in a RelativeLayout) and hears when each animation starts and ends.
 */
public interface ZoomTargetHost {

    View getTopView();

    View getBottomView();

    ImageView getItemView();

    void onEnterAnimationStart();

    void onEnterAnimationEnd();

    void onEnterAnimationCancel();

    void onExitAnimationStart();

    void onExitAnimationEnd();
}
