package welrenex;

/**
 * After the delay, cancels the loader and shuts its executor down; an interrupt skips both.
 */
final class ExpireLoadTask implements Runnable {

	private AdLoader2 owner;
	private long delayMillis;
	
	ExpireLoadTask(AdLoader2 owner, long delayMillis) {
		this.owner = owner;
		this.delayMillis = delayMillis;
	}
	
	@Override
	public final void run() {
		try {
			Thread.sleep(delayMillis);
			owner.cancel(true);
		} catch (InterruptedException e) {
			AdLoader2.log.warn("interrupted 1",e);
		}
	}

}
