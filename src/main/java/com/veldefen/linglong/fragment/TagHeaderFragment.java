/*
 * Loads a header thumbnail from a URL passed in the fragment arguments under TAG_HEADER_URL.
 */
package com.veldefen.linglong.fragment;

import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;

import com.veldefen.linglong.R;
import com.veldefen.linglong.utils.ImageLoader;

public class TagHeaderFragment extends BaseFragment2 {

    public static final String TAG_HEADER_URL = "TAG_HEADER_URL";
    private String headerUrl;
    private ImageView headerImage;

    @Override
    protected int getLayoutId() {
        return R.layout.fragment_tag_header;
    }

    @Override
    protected void initViews(View view) {
        Bundle bundle = getArguments();
        // Without arguments, headerUrl stays null and is still passed to loadThumbnail.
        if (bundle != null) {
            headerUrl = bundle.getString(TAG_HEADER_URL);
        }
        headerImage = (ImageView) view.findViewById(R.id.iv_icon);
        ImageLoader.loadThumbnail(activity, headerUrl, headerImage);
    }
}
