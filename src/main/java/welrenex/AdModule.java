package welrenex;

/**
 * An ad source module: gives the requester that asks its source for ads.
 */
public interface AdModule {

    AdRequester getAdSource();
}
