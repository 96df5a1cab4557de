package welrenex;

public interface AdLoader {

    void start();

    void load(AdEngineListener listener) throws AdException;

}
