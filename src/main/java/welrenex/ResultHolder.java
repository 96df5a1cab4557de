package welrenex;

/**
 * Holds one value that another thread sets; waiters are woken when it is set.
 */
public class ResultHolder<T> {

    private volatile T value;

    public T get() {
        return value;
    }

    public synchronized void set(T value) {
        this.value = value;
        notifyAll();
    }
}
