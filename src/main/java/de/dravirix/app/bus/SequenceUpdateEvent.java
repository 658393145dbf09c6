/*
 * Empty marker event for the bus; its type alone is the message.
 */
package de.dravirix.app.bus;

public class SequenceUpdateEvent {
}
