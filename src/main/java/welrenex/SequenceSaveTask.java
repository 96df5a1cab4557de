/*
 * Writes one sequence value as a decimal string under the key LogEventSequence reads at
 * construction; errors are only logged.
 */
package welrenex;

final class SequenceSaveTask implements Runnable {
	private LogEventSequence owner;
	private int value;

	SequenceSaveTask(LogEventSequence owner, int value) {
		this.value = value;
		this.owner = owner;
	}

	@Override
	public final void run() {
		try {
			owner.store.put("postitial-logevent-sequence", String.valueOf(value));
			
		} catch (AdClientException e) {
			AdClient.log.error("ERROR", e);
		}
	}
}
