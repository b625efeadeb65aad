package com.brarato.musca.chess.gamelist.filtering.events;

/**
 * Event carrying a filter query string with value equality: two events are equal when their
 * queries are equal or both null, and hashCode agrees by using the query's hash, or 0 for null.
 */
public class FilterQueryEvent {
	private String query;

	public FilterQueryEvent(String query) {
		this.query = query;
	}

	public String getQuery() {
		return query;
	}

	@Override
	public boolean equals(Object o) {
		if (this == o) {
			return true;
		}
		if (o == null || getClass() != o.getClass()) {
			return false;
		}

		FilterQueryEvent that = (FilterQueryEvent) o;

		return query != null ? query.equals(that.query) : that.query == null;
	}

	@Override
	public int hashCode() {
		return query != null ? query.hashCode() : 0;
	}
}
