package welrenex;

import java.util.Comparator;

/**
 * Orders AdRequestParams by ascending f(); the settings argument is not kept.
 */
final class PriorityComparator implements Comparator {
	PriorityComparator(AdClientSettings adClientSettings) {
	}

	@Override
	public final int compare(Object object, Object object2) {
		AdRequestParams o1 = (AdRequestParams) object;
		AdRequestParams o2 = (AdRequestParams) object2;

		return (o1.f() - o2.f());
	}
}
