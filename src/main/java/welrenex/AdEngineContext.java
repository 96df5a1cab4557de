package welrenex;

public interface AdEngineContext extends AdRequestBase { }
