/*
 * Callback pair that receives toolbar next and back button presses.
 */
package me.jalnerel.jalnerel.listeners;

public interface ToolbarNavigationListener {
    void nextButtonPressed();
    void backButtonPressed();
}
