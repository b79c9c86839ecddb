/*
 * Callback contract for setting a scroll offset and reporting a current position.
 */
package me.jalnerel.jalnerel.listeners;

public interface MainActivityDelegate {
    void setScroll(int scroll);
    int getPosition();
}
