package welrenex;

/**
 * What an ad source answers.
 */
public interface AdResponse {
}
