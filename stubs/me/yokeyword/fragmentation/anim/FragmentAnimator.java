// Stand-in for the Fragmentation library's FragmentAnimator (me.yokeyword.fragmentation.anim).
package me.yokeyword.fragmentation.anim;

/** The transition chosen by onCreateFragmentAnimator(); this stand-in plays no animation. */
public class FragmentAnimator {
}
