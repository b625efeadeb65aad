/*
 * Empty marker type with no fields; its class alone identifies the event.
 */
package com.brarato.musca.chess.autoplay.events;

public class BeforeStartAutoplayEvent
{
}
