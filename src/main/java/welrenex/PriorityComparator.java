package welrenex;

import java.util.Comparator;

/**
 * Orders AdRequestParams by ascending getPriority(); the settings argument is not kept.
 */
final class PriorityComparator implements Comparator {
	PriorityComparator(AdClientSettings adClientSettings) {
	}

	@Override
	public final int compare(Object object, Object object2) {
		AdRequestParams o1 = (AdRequestParams) object;
		AdRequestParams o2 = (AdRequestParams) object2;

		return (o1.getPriority() - o2.getPriority());
	}
}
