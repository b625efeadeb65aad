/*
 * Holds no state; only its class distinguishes it from other event objects.
 */
package com.brarato.musca.chess.gamelist.events;

public class PermissionResultOpenLocalDeviceEvent {

    public PermissionResultOpenLocalDeviceEvent() {

    }
}
