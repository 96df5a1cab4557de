/*
 * Holds one ad schema: the ids of the engine that requests the ad and of the engine that renders
 * it, the HTTP request to send, and the stripped properties. The fields are final, and the map is
 * stored as passed, so later changes the caller makes to it show through getStrippedProperties.
 */
package welrenex;

import java.util.Map;

/**
 * A schema whose request engine solicits the ad and whose render engine shows it.
 */
public class RenderSchema implements AdSchema {

    private final int requestEngine;
    private final int renderEngine;
    private final HttpRequestSpec request;
    private final Map<String, String> strippedProperties;

    public RenderSchema(int requestEngine, int renderEngine, HttpRequestSpec request, Map<String, String> strippedProperties) {
        this.requestEngine = requestEngine;
        this.renderEngine = renderEngine;
        this.request = request;
        this.strippedProperties = strippedProperties;
    }

    public int getRequestEngine() {
        return requestEngine;
    }

    public HttpRequestSpec getRequest() {
        return request;
    }

    public Map<String, String> getStrippedProperties() {
        return strippedProperties;
    }
}
