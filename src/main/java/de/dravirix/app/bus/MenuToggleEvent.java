/*
 * Bus event carrying a menu display state; Closed is the only state the enum defines.
 */
package de.dravirix.app.bus;

public class MenuToggleEvent {
    public enum MenuDisplayState { Closed }

    private final MenuDisplayState state;

    public MenuToggleEvent(MenuDisplayState state) {
        this.state = state;
    }

    public MenuDisplayState getState() {
        return state;
    }
}
