/*
 * Extends the main activity delegate with a single boolean query, hasAurora.
 */
package me.jalnerel.jalnerel.listeners;

public interface DashboardMainActivityListener extends MainActivityDelegate {
    boolean hasAurora();
}
