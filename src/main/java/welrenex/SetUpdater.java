/*
 * Callback that replaces the client's ad types with the given Set through settings.setAdTypes,
 * which also persists them; returns null.
 */
package welrenex;

import java.util.Set;

final class SetUpdater implements Callback {
	private AdClient client;

	SetUpdater(AdClient owner) {
		client = owner;
	}
	
	@Override
	@SuppressWarnings("unchecked")
	public final Object call(Object object) {
		client.settings.setAdTypes((Set<AdRequestParams>) object);
		return null;
	}
}
