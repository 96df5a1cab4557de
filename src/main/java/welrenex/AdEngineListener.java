package welrenex;

public interface AdEngineListener
{
    void onStart();

    void onAdReady(AdRequest request, AdEvent event);

    void onError(AdException error);

    void onVisibilityChanged(boolean change);

    void onComplete();

    void onClose();
}
