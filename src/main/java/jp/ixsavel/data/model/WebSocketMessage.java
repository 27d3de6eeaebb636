/*
 * Marker interface with no methods, so implementers get no behaviour from it.
 */
package jp.ixsavel.data.model;

public interface WebSocketMessage {
}
