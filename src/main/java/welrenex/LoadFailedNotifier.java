package welrenex;

/**
 * Reports the end of a load when ads are disabled in settings.
 */
final class LoadFailedNotifier implements Runnable {

	private LoadAttemptTask task;
	
	LoadFailedNotifier(LoadAttemptTask task) {
		this.task = task;
	}
	
	@Override
	public final void run() {
		task.callback.onComplete();
	}

}
