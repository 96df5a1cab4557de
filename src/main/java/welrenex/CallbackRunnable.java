package welrenex;

/**
 * Reports a load error to the request, on the engine's callback threads.
 */
final class CallbackRunnable implements Runnable {

    private final AdEngineCallback callback;

    CallbackRunnable(AdEngineCallback callback) {
        this.callback = callback;
    }

    @Override
    public void run() {
        callback.engineState.report(false);
    }
}
