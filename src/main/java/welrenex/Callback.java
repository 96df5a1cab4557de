package welrenex;

/**
 * A callback that takes one value and answers with another.
 */
public interface Callback<R, A> {

    R call(A value);
}
