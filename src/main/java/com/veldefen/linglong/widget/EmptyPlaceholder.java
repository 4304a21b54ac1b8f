/*
 * Declares an empty public class with no fields, constructors or methods.
 */
package com.veldefen.linglong.widget;

public class EmptyPlaceholder {

}
