package welrenex;

public interface AdEngine2<T extends AdSchema> {
  LoadedAd2 load(T schema, AdEngineContext engineContext) throws AdException;
}
