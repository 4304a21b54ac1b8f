/*
 * Resizes a view so it stays above the soft keyboard. attach registers a global-layout listener
 * and caches the view's layout params. On each layout, the listener compares the bottom of the
 * window's visible frame with the last value it saw. detach must be called to remove the listener.
 */
package com.veldefen.linglong.utils;

import android.graphics.Rect;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;

/**
 * 根据软键盘的显示调整视图高度
 */
public class SoftInputAdjuster {
    /**
     * Last visible-frame bottom seen; it starts at 0, so the first layout pass normally resizes.
     */
    private int visibleHeight;
    private View view;
    private ViewGroup.LayoutParams layoutParams;


    public void detach(){
        // Removes the listener from the view it was added to; after the view is cleared it can no
        // longer be found.
        if(view!=null){
            view.getViewTreeObserver().removeGlobalOnLayoutListener(layoutListener);
        }
        view=null;
        layoutParams=null;
    }

    public void attach(View view){
       // A null view is ignored and leaves any earlier attachment in place.
       if(view!=null){
           this.view=view;
           this.view.getViewTreeObserver().addOnGlobalLayoutListener(layoutListener);
           layoutParams=this.view.getLayoutParams();
       }
    }



    private  ViewTreeObserver.OnGlobalLayoutListener layoutListener=new ViewTreeObserver.OnGlobalLayoutListener(){
        @Override
        public void onGlobalLayout() {
            adjustLayoutForKeyboard();
        }
    };

    private void adjustLayoutForKeyboard(){
        if(view!=null){
            int visibleHeight=getVisibleFrameBottom();
            if(visibleHeight!=this.visibleHeight){
                int containerHeight=view.getRootView().getHeight();
                int heightDiff=containerHeight-visibleHeight;
                // A gap above a quarter of the root height counts as a keyboard. For a root of
                // 1920 and a bottom of 1100, the gap is 820, which is over 480, so the height
                // becomes 1100. For a bottom of 1850, the gap is 70, so the height stays 1920.
                if(heightDiff>containerHeight/4){
                    layoutParams.height=containerHeight-heightDiff;
                }else{
                    layoutParams.height=containerHeight;
                }
                view.requestLayout();
                // Stores the new bottom so later layout passes with the same frame do nothing;
                // this also stops requestLayout from retriggering the resize.
                this.visibleHeight=visibleHeight;

            }
        }
    }

    private int getVisibleFrameBottom(){
        Rect r = new Rect();
        view.getWindowVisibleDisplayFrame(r);
        return r.bottom;
    }

}
