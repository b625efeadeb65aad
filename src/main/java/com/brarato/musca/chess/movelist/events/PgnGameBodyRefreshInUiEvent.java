package com.brarato.musca.chess.movelist.events;

/**
 * Event carrying a CharSequence body with value equality through body.equals, so whether two
 * bodies match depends on that type's equals; two null bodies count as equal.
 */
public class PgnGameBodyRefreshInUiEvent {

	private CharSequence body;

	public PgnGameBodyRefreshInUiEvent(CharSequence body) {
		this.body = body;
	}

	public CharSequence getBody() {
		return body;
	}

	@Override
	public boolean equals(Object o) {
		if (this == o) return true;
		if (o == null || getClass() != o.getClass()) return false;

		PgnGameBodyRefreshInUiEvent that = (PgnGameBodyRefreshInUiEvent) o;

		return body != null ? body.equals(that.body) : that.body == null;
	}

	@Override
	public int hashCode() {
		return body != null ? body.hashCode() : 0;
	}
}
