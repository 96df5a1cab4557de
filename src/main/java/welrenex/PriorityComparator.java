package welrenex;

import java.util.Comparator;

/**
 * Orders AdRequestParams by ascending getPriority(); the settings argument is not kept.
 */
final class PriorityComparator implements Comparator<AdRequestParams> {
	PriorityComparator(AdClientSettings adClientSettings) {
	}

	@Override
	public final int compare(AdRequestParams o1, AdRequestParams o2) {
		return (o1.getPriority() - o2.getPriority());
	}
}
