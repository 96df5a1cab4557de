package welrenex;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.AbstractMap;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SchemaParser {
    private static final Logger logger = LoggerFactory.getLogger(SchemaParser.class);

    private static HttpRequestSpec buildRequest(JsonObject request, JsonObject parent) {
        String url = request.getString("url");

        String body = request.getString("body");

        Map<String, String> properties = new HashMap<>();
        Map<String, String> headers = new HashMap<>();

        String method = request.getString("method");
        if (body.startsWith("JSON:")) {
            JsonObject bodyOb = parent.getJsonObject(body.substring(5, body.length()));
            logger.debug("bodyOb: " + bodyOb.toString());
            body = bodyOb.toString();
        }

        JsonArray headersArray = request.getJsonArray("headers");
        for (int i = 0; i < headersArray.length(); i++) {
            JsonArray header = headersArray.getJsonArray(i);
            headers.put(header.getString(0), header.getString(1));
        }

        if (request.has("properties")) {
            JsonArray propertiesArray = request.getJsonArray("properties");
            for (int i = 0; i < propertiesArray.length(); i++) {
                JsonArray property = propertiesArray.getJsonArray(i);
                properties.put(property.getString(0), property.getString(1));
            }
        }

        return new HttpRequestSpec(url, body, method, properties, headers);
    }

    private static ExpressionSet buildExpressions(JsonObject json) {
        Map<String, Expression> map = new HashMap<>();

        JsonArray expressions = json.getJsonArray("expressions");
        for (int i = 0; i < expressions.length(); i++) {
            JsonObject expressionObject = expressions.getJsonObject(i);

            String sDefault = expressionObject.getString("default");
            String key = expressionObject.getString("key");
            String sExpression = expressionObject.getString("expression");
            String sExpressionStart = "";
            String sExpressionTrueValue = "";
            String sExpressionEnd = "";
            int iEnd = 0;
            int iStart = 0;
            if (expressionObject.has("expressionStart")) {
                sExpressionStart = expressionObject.getString("expressionStart");
            }
            if (expressionObject.has("expressionTrueValue")) {
                sExpressionTrueValue = expressionObject.getString("expressionTrueValue");
            }
            if (expressionObject.has("expressionEnd")) {
                sExpressionEnd = expressionObject.getString("expressionEnd");
            }
            if (expressionObject.has("endOffset")) {
                iEnd = expressionObject.getInt("endOffset");
            }
            if (expressionObject.has("startOffset")) {
                iStart = expressionObject.getInt("startOffset");
            }
            Expression expressionObj =
                    new Expression(sExpression, sDefault, sExpressionStart, sExpressionEnd, iEnd, iStart, sExpressionTrueValue);
            map.put(key, expressionObj);
        }

        return new ExpressionSet(map);
    }

    private RenderSchema buildEngine(JsonObject json, Map<String, String> strippedProperties) {
        int requestEngineId = json.getInt("request-engine");
        int renderEngineId = json.getInt("render-engine");
        HttpRequestSpec request = buildRequest(json.getJsonObject("request"), json);
        return new RenderSchema(requestEngineId, renderEngineId, request, strippedProperties);
    }

    public static AdType toAdType(int adType) {
        AdType type = null;
        switch (adType) {
            case 1:
                type = AdType.VIDEO;
                break;
            case 2:
                type = AdType.RICH_MEDIA_GENERIC;
                break;
            case 3:
                type = AdType.STATIC_INTERSTITIAL;
                break;
            case 4:
                type = AdType.STATIC_MED_RECT;
                break;
            case 5:
                type = AdType.STATIC_BANNER;
                break;
            case 6:
                type = AdType.RICH_MEDIA_MED_RECT;
                break;
            case 7:
                type = AdType.RICH_MEDIA_BANNER;
                break;
            case 8:
                type = AdType.RICH_MEDIA_INTERSTITIAL;
                break;
            case 9:
                type = AdType.STATIC_INTERSTITIAL_LANDSCAPE;
                break;
            case 10:
                type = AdType.RICH_MEDIA_INTERSTITIAL_LANDSCAPE;
                break;
            case 11:
                type = AdType.TABLET_STATIC_INTERSTITIAL_LANDSCAPE;
                break;
            case 12:
                type = AdType.TABLET_STATIC_INTERSTITIAL;
                break;
            case 13:
                type = AdType.TABLET_RICH_MEDIA_INTERSTITIAL;
                break;
            case 14:
                type = AdType.TABLET_RICH_MEDIA_INTERSTITIAL_LANDSCAPE;
                break;
            case 15:
                type = AdType.STATIC_LEADERBOARD;
                break;
            case 16:
                type = AdType.STATIC_SKYSCRAPER;
                break;
            case 17:
                type = AdType.RICH_MEDIA_LEADERBOARD;
                break;
            case 18:
                type = AdType.RICH_MEDIA_SKYSCRAPER;
                break;
            case 19:
                type = AdType.VIDEO_TABLET;
                break;
            case 900:
                type = AdType.DATA_PUSH;
                break;

        }
        return type;
    }

    public final Map<AdType, AdSchema> parse(InputStream in) throws IOException {
        Stopwatch sw = new Stopwatch();
        sw.start();
        Set<Map.Entry<AdType, AdSchema>> entries = new HashSet<Map.Entry<AdType, AdSchema>>();
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        logger.debug("SchemaParser.parse 1: " + sw.elapsedMillis());
        try {
            try {
                IoUtil.copy(in, baos);
                logger.debug("SchemaParser.parse 2: " + sw.elapsedMillis());
            } finally {
                in.close();
            }
            String schema = new String(baos.toByteArray(), "UTF-8");
            logger.debug("SchemaParser.parse 3: " + sw.elapsedMillis());

            logger.debug("SchemaParser.parse 4: " + sw.elapsedMillis());

            logger.info("Full schema " + schema);

            // Cut <strippedN>...</strippedN> sections out of the schema and keep them as "stripN" properties
            Map<String, String> strippedProperties = new HashMap<>();
            for (int stripIndex = 0; stripIndex < 50; stripIndex++) {
                logger.debug("SchemaParser.parse 5: " + sw.elapsedMillis());
                Pattern p = Pattern.compile("<stripped" + stripIndex + ">[\\s\\S]*?<\\/stripped" + stripIndex + ">");
                Matcher m = p.matcher(schema);
                logger.debug("SchemaParser.parse 6: " + sw.elapsedMillis());
                if (m.find()) {
                    logger.debug("SchemaParser.parse 7: " + sw.elapsedMillis());
                    String match = schema.substring(m.start(), m.end());
                    schema = schema.replace(match, "");

                    match = match.replace("<stripped" + stripIndex + ">", "");
                    match = match.replace("</stripped" + stripIndex + ">", "");
                    logger.info("stripped" + stripIndex + ":" + match);
                    strippedProperties.put("strip" + stripIndex, match);
                    logger.debug("SchemaParser.parse 8: " + sw.elapsedMillis());

                }
            }

            logger.debug("SchemaParser.parse 9: " + sw.elapsedMillis());

            JsonObject root = new JsonObject(new JsonTokenizer(schema));
            List<AdType> adTypes = new ArrayList<AdType>();
            adTypes.add(AdType.VIDEO);
            adTypes.add(AdType.RICH_MEDIA_GENERIC);
            adTypes.add(AdType.STATIC_MED_RECT);
            adTypes.add(AdType.RICH_MEDIA_BANNER);
            adTypes.add(AdType.RICH_MEDIA_MED_RECT);
            adTypes.add(AdType.STATIC_BANNER);
            adTypes.add(AdType.STATIC_INTERSTITIAL);
            adTypes.add(AdType.RICH_MEDIA_INTERSTITIAL);
            adTypes.add(AdType.STATIC_INTERSTITIAL_LANDSCAPE);
            adTypes.add(AdType.RICH_MEDIA_INTERSTITIAL_LANDSCAPE);
            adTypes.add(AdType.TABLET_STATIC_INTERSTITIAL_LANDSCAPE);
            adTypes.add(AdType.TABLET_STATIC_INTERSTITIAL);
            adTypes.add(AdType.TABLET_RICH_MEDIA_INTERSTITIAL);
            adTypes.add(AdType.TABLET_RICH_MEDIA_INTERSTITIAL_LANDSCAPE);
            adTypes.add(AdType.STATIC_LEADERBOARD);
            adTypes.add(AdType.STATIC_SKYSCRAPER);
            adTypes.add(AdType.RICH_MEDIA_LEADERBOARD);
            adTypes.add(AdType.RICH_MEDIA_SKYSCRAPER);
            adTypes.add(AdType.VIDEO_TABLET);
            adTypes.add(AdType.DATA_PUSH);

            logger.debug("SchemaParser.parse 10: " + sw.elapsedMillis());

            for (String adTypeKey : root.keys()) {
                {
                    int i = -1;
                    try {
                        i = Integer.parseInt(adTypeKey);
                    } catch (NumberFormatException e) {
                        logger.error("ERROR", e);
                        continue;
                    }
                    AdType adType = toAdType(i);
                    if (adType != null) {

                        logger.debug("SchemaParser.parse 11: " + sw.elapsedMillis());


                        RenderSchema renderSchema = null;

                        logger.debug("SchemaParser.parse 12: " + sw.elapsedMillis());

                        logger.debug("SchemaParser.parse 13: " + sw.elapsedMillis());
                        logger.debug("SchemaParser.parse 14: " + sw.elapsedMillis());
                        logger.debug("SchemaParser.parse 15: " + sw.elapsedMillis());


                        JsonObject adTypeObject = root.getJsonObject(adTypeKey);

                        logger.debug("SchemaParser.parse 16: " + sw.elapsedMillis());

                        if (adTypeObject.has("redirect")) {
                            adTypeObject = root.getJsonObject(adTypeObject.getString("redirect"));
                            logger.debug("SchemaParser.parse 17: " + sw.elapsedMillis());
                        }


                        logger.debug("SchemaParser.parse 18: " + sw.elapsedMillis());
                        logger.debug("AdTypeObject " + adTypeObject);
                        // request-engine selects how the schema for this ad type is built
                        int requestEngine = adTypeObject.getInt("request-engine");
                        logger.debug("SchemaParser.parse 19: " + sw.elapsedMillis());
                        switch (requestEngine) {
                            case 1:
                                logger.debug("derpderp SOLICIT_REQUEST_ENGINE ");
                                renderSchema = buildEngine(adTypeObject, strippedProperties);
                                break;
                            case 2:
                                logger.debug("derpderp OAUTH_SOLICIT_REQUEST_ENGINE ");
                                int iOAuthRequestEngineId = adTypeObject.getInt("request-engine");
                                int iOAuthRenderEngineId = adTypeObject.getInt("render-engine");
                                HttpRequestSpec oAuthRequest = buildRequest(adTypeObject.getJsonObject("request"), adTypeObject);
                                ExpressionSet oAuthResult = buildExpressions(adTypeObject.getJsonObject("response"));
                                HttpRequestSpec oAuthOAuthRequest = buildRequest(adTypeObject.getJsonObject("oauth-request"), adTypeObject);
                                ExpressionSet oAuthOAuthResult = buildExpressions(adTypeObject.getJsonObject("oauth-response"));
                                renderSchema =
                                        new OAuthSchema(iOAuthRequestEngineId, iOAuthRenderEngineId, oAuthRequest, oAuthOAuthRequest, strippedProperties);
                                break;
                            case 3:
                                logger.debug("derpderp JS_SOLICIT_REQUEST_ENGINE ");
                                int iJSRequestEngineId = adTypeObject.getInt("request-engine");
                                int iJSRenderEngineId = adTypeObject.getInt("render-engine");
                                HttpRequestSpec jsRequest = buildRequest(adTypeObject.getJsonObject("request"), adTypeObject);
                                ExpressionSet jsResult = buildExpressions(adTypeObject.getJsonObject("response"));
                                logger.debug("DERPDERPDERP PARSEJSREDIRECTSCHEMA");

                                renderSchema = new RenderSchema(iJSRequestEngineId, iJSRenderEngineId, jsRequest, strippedProperties);
                                break;
                            case 4:
                                logger.debug("derpderp REDIRECT_SOLICIT_REQUEST_ENGINE ");
                                renderSchema = buildEngine(adTypeObject, strippedProperties);
                                break;
                        }

                        logger.debug("SchemaParser.parse 20: " + sw.elapsedMillis());

                        if (renderSchema != null) {
                            entries.add(new AbstractMap.SimpleEntry<AdType, AdSchema>(adType, renderSchema));
                        }
                    }
                }
            }
            logger.debug("SchemaParser.parse 21: " + sw.elapsedMillis());
            logger.debug("DERPDERPDERP RETURN PARSED SCHEMAS");
            return new SchemaMap(entries);
        } catch (IOException e) {
            logger.error("failed to parse", e);
            throw e;
        }
    }
}
