/*
 * Holds two untyped public object references and has no behavior of its own.
 */
package com.veldefen.linglong.crypto;

/**
 * Object pair
 *
 */
public class ObjectPair {

    public Object first;

    public Object second;

}
