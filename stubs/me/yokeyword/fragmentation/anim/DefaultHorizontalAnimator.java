// Stand-in for the Fragmentation library's DefaultHorizontalAnimator (me.yokeyword.fragmentation.anim).
package me.yokeyword.fragmentation.anim;

public class DefaultHorizontalAnimator extends FragmentAnimator {
}
