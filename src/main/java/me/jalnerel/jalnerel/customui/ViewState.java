/*
 * Two-value enum of view modes, NORMAL and EDIT.
 */
package me.jalnerel.jalnerel.customui;

public enum ViewState {
    NORMAL,
    EDIT;
}
