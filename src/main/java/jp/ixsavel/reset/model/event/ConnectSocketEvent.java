/*
 * Carries no data, so only its type has meaning; it is built through the explicit no-argument
 * constructor.
 */
package jp.ixsavel.reset.model.event;

public class ConnectSocketEvent {

    public ConnectSocketEvent(){}

}
