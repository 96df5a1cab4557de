package welrenex;

/**
 * Reports the end of a load that produced an ad or a skip.
 */
final class LoadSucceededNotifier implements Runnable {

	private LoadAttemptTask task;
	
	LoadSucceededNotifier(LoadAttemptTask task) {
		this.task = task;
	}
	
	@Override
	public final void run() {
		task.callback.onComplete();
	}

}
