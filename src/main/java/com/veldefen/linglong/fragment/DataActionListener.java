/*
 * Callback contract with two notifications: data was cleared, or data changed.
 */
package com.veldefen.linglong.fragment;

public interface DataActionListener {
    void onDataCleared();
    void onDataChanged();
}
