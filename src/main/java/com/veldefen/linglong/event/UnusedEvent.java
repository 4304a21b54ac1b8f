/*
 * Event type with no data; only its class identifies it.
 */
package com.veldefen.linglong.event;

public class UnusedEvent {


    public UnusedEvent() {
    }
}
