/*
 * Hands out increasing Integer ids from zero; nextValue is synchronized so concurrent create calls
 * never get the same value.
 */
package welrenex;

final class IdCounter implements Provider2 {
    private int i;

    private synchronized Integer nextValue() {
        return i++;
    }

    @Override
    public final Object create() {
        return nextValue();
    }

}
