/*
 * Empty marker event for the bus, told apart from others by its type only.
 */
package de.dravirix.app.bus;

public class RunEventsToDoEvent {
}
