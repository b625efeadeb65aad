package com.brarato.musca.chess.backgroundanalysis.events;

import java.io.Serializable;

/**
 * Empty Serializable type with no fields, so serializing it records only its class.
 */
public class UnbindActivityEvent implements Serializable
{
}
