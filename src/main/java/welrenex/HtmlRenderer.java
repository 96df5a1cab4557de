package welrenex;

import java.util.Map;

/**
 * Renders the ad server's answer, SOLICIT_RESPONSE, as an HTML page.
 */
public final class HtmlRenderer implements Renderer {

    @Override
    public Ad render(Map<String, String> results, AdEngineContext engineContext) throws AdException {
        String html = results.get("SOLICIT_RESPONSE");
        if (html == null || html.trim().isEmpty()) {
            throw new AdException("nothing to render");
        }
        return new Ad(html);
    }
}
