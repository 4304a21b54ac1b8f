/*
 * Single-method contract: implementers perform their reload when reload() is called.
 */
package com.veldefen.linglong.fragment;

public interface Reloadable {
    void reload();
}
