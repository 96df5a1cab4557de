/*
 * Contract for an engine that loads an ad from a schema of type T within an engine context, or
 * throws AdException.
 */
package welrenex;

public interface RequestEngine<T extends AdSchema> {
  LoadedAd2 load(T schema, AdEngineContext engineContext) throws AdException;
}
