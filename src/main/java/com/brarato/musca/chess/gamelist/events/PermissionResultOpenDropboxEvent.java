/*
 * Carries no data, so receivers can tell it apart only by its class.
 */
package com.brarato.musca.chess.gamelist.events;

public class PermissionResultOpenDropboxEvent {

    public PermissionResultOpenDropboxEvent() {

    }
}
