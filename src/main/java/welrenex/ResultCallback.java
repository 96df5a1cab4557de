package welrenex;

/**
 * Stores the result of a JavaScript redirect load in the holder that the engine waits on.
 */
final class ResultCallback implements Callback<Void, LoadResult> {

    private final ResultHolder<LoadResult> holder;

    ResultCallback(JavaScriptRedirectEngine engine, ResultHolder<LoadResult> holder) {
        this.holder = holder;
    }

    @Override
    public Void call(LoadResult result) {
        holder.set(result);
        return null;
    }
}
