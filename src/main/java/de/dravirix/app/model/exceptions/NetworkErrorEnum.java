/*
 * Kinds of network error; MainActivity puts a kind's name into the message of a
 * ServerConnectionException.
 */
package de.dravirix.app.model.exceptions;

public enum NetworkErrorEnum {
    NO_NETWORK_RETRY, NO_RETRY, RETRY, UNKOWN_RETRY
}
