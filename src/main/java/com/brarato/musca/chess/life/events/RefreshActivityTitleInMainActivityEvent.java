package com.brarato.musca.chess.life.events;

/**
 * Event carrying an int title resource id, passed to the constructor and read back unchanged.
 */
public class RefreshActivityTitleInMainActivityEvent {

    private int titleResId;

    public RefreshActivityTitleInMainActivityEvent(int id) {
        titleResId = id;

    }

    public int getTitleResId() {
        return titleResId;
    }
}
