/*
 * Counter step: it starts from the value stored under "postitial-logevent-sequence", and each
 * fetchConfig call returns the next number while queuing a save of it.
 */
package welrenex;

final class LogEventSequence extends ConfigStep {
	private int sequence;

	final PropertyStore store;

	private AdClient client;

	LogEventSequence(final AdClient client, final PropertyStore propStore) throws AdClientException {
		this.client = client;
		store = propStore;
		try {
			String storedValue = (String) propStore.get("postitial-logevent-sequence");

			// A stored "4" makes the first fetchConfig return 5; a non-numeric value throws
			// NumberFormatException out of the constructor.
			if (storedValue != null) {
				sequence = Integer.parseInt(storedValue);
			} else {
				sequence = 0;
			}

		} catch (AdClientException e) {
			// A failed read restarts the count at 0 and stores "0"; if that put fails too, the
			// constructor throws.
			sequence = 0;
			propStore.put("postitial-logevent-sequence", String.valueOf(sequence));
		}
	}

	/**
	 * Synchronized, so concurrent callers each get a distinct number.
	 */
	private synchronized Integer nextSequence() {
		sequence++;
		final int toSave = sequence;

		client.executor.execute(new SequenceSaveTask(this, toSave));

		return sequence;
	}

	@Override
	public final Object fetchConfig() {
		return (nextSequence());
	}
}
