/*
 * Pairs a value with a threshold and orders entries by threshold, ascending, with any entry
 * ranking above null; compareTo casts, so a non-entry argument throws ClassCastException.
 */
package thresholds;

public class ThresholdEntry implements Comparable {

	public int value;
	public int threshold;

	public ThresholdEntry(int value, int threshold) {
		this.value = value;
		this.threshold = threshold;
	}

	public int compareThreshold(ThresholdEntry entry) {
		if (entry == null)
			return 1;

		return Integer.valueOf(threshold).compareTo(Integer.valueOf(entry.threshold));
	}

	@Override
	public int compareTo(Object obj) {
		return compareThreshold((ThresholdEntry) obj);
	}
}
