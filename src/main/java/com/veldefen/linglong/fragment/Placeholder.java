/*
 * Declares an empty public class with no fields or methods.
 */
package com.veldefen.linglong.fragment;

public class Placeholder {
}
