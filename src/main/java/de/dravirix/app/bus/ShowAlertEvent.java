/*
 * Bus event for a plain alert. MainActivity shows it as a dialog with a single OK button and does
 * not read the error flag.
 */
package de.dravirix.app.bus;

import java.util.Map;

/**
 * An alert for the user: data holds "title" and "text".
 */
public class ShowAlertEvent {
    private final Map<String, Object> data;
    private final boolean error;

    public ShowAlertEvent(Map<String, Object> data, boolean error) {
        this.data = data;
        this.error = error;
    }

    public Map<String, Object> getData() {
        return data;
    }

    public boolean isError() {
        return error;
    }
}
