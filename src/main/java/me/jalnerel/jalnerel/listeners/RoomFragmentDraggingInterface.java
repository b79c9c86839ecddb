/*
 * Getter and setter pair sharing one flag for whether a room section is being dragged.
 */
package me.jalnerel.jalnerel.listeners;

public interface RoomFragmentDraggingInterface {
    boolean isDraggingRoomSection();
    void setDraggingRoomSection(boolean val);
}
