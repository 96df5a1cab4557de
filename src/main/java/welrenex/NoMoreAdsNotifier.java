package welrenex;

/**
 * Reports the end of a load once all retry delays are used up.
 */
final class NoMoreAdsNotifier implements Runnable {

	private LoadAttemptTask task;
	
	NoMoreAdsNotifier(LoadAttemptTask task) {
		this.task = task;
	}
	
	@Override
	public final void run() {
		task.callback.onComplete();
	}

}
