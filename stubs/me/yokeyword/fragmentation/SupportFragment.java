// Stand-in for the Fragmentation library's SupportFragment (me.yokeyword.fragmentation).
package me.yokeyword.fragmentation;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.view.View;
import android.view.inputmethod.InputMethodManager;

import java.util.List;

import me.yokeyword.fragmentation.anim.FragmentAnimator;

/**
 * A fragment of the SupportActivity's stack: starts others on top (optionally for a result), pops itself,
 * answers back presses, and gets the once-only hook onLazyInitView.
 */
public class SupportFragment extends Fragment {
    public static final int STANDARD = 0;
    /** Nothing is started when a fragment of the same class is already on top. */
    public static final int SINGLETOP = 1;

    /** Set by startForResult on the started fragment: who gets its result when it is popped. */
    SupportFragment resultTarget;
    int requestCode;
    int resultCode = Activity.RESULT_CANCELED;
    Bundle resultData;

    private boolean activityCreated;
    private boolean lazyInitDone;
    private Bundle savedState;

    private SupportActivity host() {
        return (SupportActivity) getActivity();
    }

    public void start(SupportFragment to) {
        host().startFrom(this, to, STANDARD, false);
    }

    /** Starts {@code to} in place of the top fragment (the root is kept). */
    public void startWithPop(SupportFragment to) {
        host().startFrom(this, to, STANDARD, true);
    }

    public void startForResult(SupportFragment to, int requestCode) {
        to.resultTarget = this;
        to.requestCode = requestCode;
        host().startFrom(this, to, STANDARD, false);
    }

    public void pop() {
        host().pop();
    }

    public void popTo(Class<?> target, boolean includeTarget) {
        host().popTo(target, includeTarget);
    }

    /** Handed to the starter's onFragmentResult when this fragment, started for a result, is popped. */
    public void setFragmentResult(int resultCode, Bundle data) {
        this.resultCode = resultCode;
        this.resultData = data;
    }

    public void onFragmentResult(int requestCode, int resultCode, Bundle data) {
    }

    /** Return true when the back press was handled here; otherwise the activity pops or finishes. */
    public boolean onBackPressedSupport() {
        return false;
    }

    /** No animation is played; subclasses may still name one. */
    protected FragmentAnimator onCreateFragmentAnimator() {
        return null;
    }

    /** Called once, the first time this fragment is shown to the user. */
    protected void onLazyInitView(Bundle savedInstanceState) {
    }

    protected void hideSoftInput() {
        InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(getActivity().getWindow().getDecorView().getWindowToken(), 0);
    }

    protected void showSoftInput(View view) {
        view.requestFocus();
        InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.showSoftInput(view, InputMethodManager.SHOW_IMPLICIT);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        savedState = savedInstanceState;
        // Posted, so that the subclass finishes its own onActivityCreated first.
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                if (getView() == null) {
                    return;
                }
                activityCreated = true;
                lazyInitIfShown();
            }
        });
    }

    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);
        lazyInitIfShown();
    }

    @Override
    public void onHiddenChanged(boolean hidden) {
        super.onHiddenChanged(hidden);
        lazyInitIfShown();
    }

    /** Runs onLazyInitView once this fragment and all its parents are shown, then asks the same of its children. */
    private void lazyInitIfShown() {
        if (!activityCreated || getView() == null) {
            return;
        }
        for (Fragment f = this; f != null; f = f.getParentFragment()) {
            if (f.isHidden() || !f.getUserVisibleHint()) {
                return;
            }
        }
        if (!lazyInitDone) {
            lazyInitDone = true;
            onLazyInitView(savedState);
        }
        List<Fragment> children = getChildFragmentManager().getFragments();
        if (children != null) {
            for (Fragment child : children) {
                if (child instanceof SupportFragment) {
                    ((SupportFragment) child).lazyInitIfShown();
                }
            }
        }
    }
}
