/*
 * Callback that wraps each incoming Event in a StateEvent for client.primarySettings.a; always
 * returns null.
 */
package welrenex;

final class EventForwarder implements Callback {
	private AdClient client;

	EventForwarder(AdClient owner) {
		client = owner;
	}
	
	@Override
	public final Object call(Object object) {
		Event event = (Event) object;
		client.primarySettings.a(new StateEvent(event));
		return null;
	}
}
