/*
 * Calls loadInternal on the retry task's client, passing the retry task's callback along.
 */
package welrenex;

final class ReloadTask implements Runnable {
	private DelayedRetryTask retryTask;

	ReloadTask(DelayedRetryTask retryTask) {
			this.retryTask = retryTask;
	}
	
	@Override
	public final void run() {
		this.retryTask.client.loadInternal(retryTask.callback);
	}
}
