package welrenex;

/**
 * The answer of an ad source that has no ad.
 */
public interface EmptyAdResponse extends AdResponse {
}
