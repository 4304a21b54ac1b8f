// Stand-in for the Fragmentation library's SupportActivity (me.yokeyword.fragmentation).
package me.yokeyword.fragmentation;

import android.support.v4.app.FragmentTransaction;
import android.support.v7.app.AppCompatActivity;

import java.util.ArrayList;

import me.yokeyword.fragmentation.anim.FragmentAnimator;

/**
 * Keeps a stack of SupportFragments in one container: the root is loaded first, each started fragment is added
 * on top while the one below is hidden, and back pops the top one.
 */
public class SupportActivity extends AppCompatActivity {
    /** Bottom (the root) first. */
    private final ArrayList<SupportFragment> stack = new ArrayList<>();
    private int containerId;

    public void loadRootFragment(int containerId, SupportFragment root) {
        this.containerId = containerId;
        stack.add(root);
        getSupportFragmentManager().beginTransaction().add(containerId, root).commitAllowingStateLoss();
    }

    public void start(SupportFragment to) {
        start(to, SupportFragment.STANDARD);
    }

    public void start(SupportFragment to, int launchMode) {
        startFrom(null, to, launchMode, false);
    }

    /** Pops the top fragment unless it is the root. */
    public void pop() {
        popDownTo(stack.size() - 1);
    }

    public void onBackPressedSupport() {
        SupportFragment top = top();
        if (top != null && top.onBackPressedSupport()) {
            return;
        }
        if (stack.size() > 1) {
            pop();
        } else {
            super.onBackPressed();
        }
    }

    @Override
    public void onBackPressed() {
        onBackPressedSupport();
    }

    /** No animation is played; subclasses may still name one. */
    public FragmentAnimator onCreateFragmentAnimator() {
        return null;
    }

    SupportFragment top() {
        return stack.isEmpty() ? null : stack.get(stack.size() - 1);
    }

    /**
     * Adds {@code to} on top of the stack. A starter found in no stack (its activity loaded no root) becomes
     * the root, in its own container.
     */
    void startFrom(SupportFragment from, SupportFragment to, int launchMode, boolean withPop) {
        if (stack.isEmpty() && from != null) {
            containerId = from.getId();
            stack.add(from);
        }
        SupportFragment top = top();
        if (launchMode == SupportFragment.SINGLETOP && top != null && top.getClass() == to.getClass()) {
            return;
        }
        FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
        boolean popTop = withPop && stack.size() > 1;
        if (popTop) {
            ft.remove(top);
            stack.remove(top);
        } else if (top != null) {
            ft.hide(top);
        }
        ft.add(containerId, to);
        stack.add(to);
        ft.commitAllowingStateLoss();
        if (popTop) {
            deliverResult(top);
        }
    }

    /** Pops every fragment above the first one of the class (and that one too if asked); the root stays. */
    void popTo(Class<?> target, boolean includeTarget) {
        for (int i = 0; i < stack.size(); i++) {
            if (target.isInstance(stack.get(i))) {
                popDownTo(includeTarget ? i : i + 1);
                return;
            }
        }
    }

    /** Removes the fragments from index {@code size} up, shows the new top, then hands out their results. */
    private void popDownTo(int size) {
        size = Math.max(size, 1);
        if (stack.size() <= size) {
            return;
        }
        FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
        ArrayList<SupportFragment> popped = new ArrayList<>();
        while (stack.size() > size) {
            SupportFragment f = stack.remove(stack.size() - 1);
            ft.remove(f);
            popped.add(f);
        }
        ft.show(top());
        ft.commitAllowingStateLoss();
        for (SupportFragment f : popped) {
            deliverResult(f);
        }
    }

    /** A popped fragment that was started for a result hands it to its starter. */
    private static void deliverResult(SupportFragment popped) {
        if (popped.resultTarget != null) {
            popped.resultTarget.onFragmentResult(popped.requestCode, popped.resultCode, popped.resultData);
        }
    }
}
