package welrenex;

/**
 * Interrupts all tasks on the loader's executor, which then accepts none.
 */
final class ShutdownTask implements Runnable {

	
	private AdLoader2 owner;
	
	ShutdownTask(AdLoader2 owner) {
		this.owner = owner;
	}
	
	@Override
	public final void run () {
		owner.executor.shutdownNow();
	}
	
}
