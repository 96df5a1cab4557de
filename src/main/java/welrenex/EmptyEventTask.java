/*
 * Passes a new StateEvent built with no arguments to client.primarySettings.a.
 */
package welrenex;

final class EmptyEventTask implements Runnable {
	private AdClient client;
	
	EmptyEventTask(AdClient owner) {
			client = owner;
	}
	
	@Override
	public final void run() {
		client.primarySettings.a(new StateEvent());
	}
}
