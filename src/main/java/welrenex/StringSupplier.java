/*
 * ResultHolder whose get() returns the string given at construction; the client argument is not
 * kept.
 */
package welrenex;

final class StringSupplier extends ResultHolder {
	private String value;

	@Override
	public final Object get() {
		return value;
	}

	StringSupplier(AdClient client, String value) {
		this.value = value;
	}
}
