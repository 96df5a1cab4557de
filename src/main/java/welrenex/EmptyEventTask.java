package welrenex;

/**
 * Sends primarySettings a StateEvent built without an event.
 */
final class EmptyEventTask implements Runnable {
	private AdContext2 client;
	
	EmptyEventTask(AdContext2 owner) {
			client = owner;
	}
	
	@Override
	public final void run() {
		client.primarySettings.a(new StateEvent());
	}
}
