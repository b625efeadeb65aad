package com.brarato.musca.chess.backgroundanalysis.events;

/**
 * Empty marker type that carries no data beyond its class.
 */
public class UserStoppedCurrentBackgroundAnalysisEvent
{
}
