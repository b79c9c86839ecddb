/*
 * Single-method callback for showing or hiding a floating action button.
 */
package me.jalnerel.jalnerel.listeners;

public interface PageFragmentDelegate {
    void setShowFloatingActionButton(boolean isShow);
}
