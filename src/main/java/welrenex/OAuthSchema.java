package welrenex;

import java.util.Map;

/**
 * A render schema that also names the OAuth request of its ad server.
 */
public class OAuthSchema extends RenderSchema {

    private final HttpRequestSpec oAuthRequest;

    public OAuthSchema(int requestEngine, int renderEngine, HttpRequestSpec request, HttpRequestSpec oAuthRequest,
                       Map<String, String> strippedProperties) {
        super(requestEngine, renderEngine, request, strippedProperties);
        this.oAuthRequest = oAuthRequest;
    }
}
