package thresholds;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class ThresholdTable {

	private List entries;

	public ThresholdTable(ThresholdEntry... values) {
		entries = new ArrayList(values.length);
		Collections.addAll(entries, values);
		// Sorting ascending by threshold is what valueAt's first-match scan depends on.
		Collections.sort(entries);
	}

	// return the value of the first entry whose threshold is at or above the given diff
	public int valueAt(float diff) {
		// Because entries are ascending, the first hit is the smallest threshold that is at least
		// diff.
		for (ThresholdEntry entry : (List<ThresholdEntry>) entries) {
			if (entry.threshold >= diff)
				return entry.value;
		}

		// fall back to the last (highest threshold) entry if no match found
		return ((ThresholdEntry) entries.get(entries.size() - 1)).value;
	}
}
