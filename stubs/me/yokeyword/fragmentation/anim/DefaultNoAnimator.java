// Stand-in for the Fragmentation library's DefaultNoAnimator (me.yokeyword.fragmentation.anim).
package me.yokeyword.fragmentation.anim;

public class DefaultNoAnimator extends FragmentAnimator {
}
