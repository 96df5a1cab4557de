package welrenex;

import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.UUID;
import java.util.concurrent.Executor;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SolicitEngine<T extends RenderSchema> implements RequestEngine<T> {
  static final Logger logger = LoggerFactory.getLogger(SolicitEngine.class);

  protected final Renderer renderer;
  public final AdContext context;
  private final Map<String, String> config;
  private final T schema;

  public SolicitEngine(
      AdContext adContext,
      Map<String, String> config,
      Renderer renderer,
      T schema,
      Executor executor
  ) {
    this.renderer = renderer;
    this.context = adContext;
    this.config = new HashMap<>(config);
    this.schema = schema;

    Map<String, String> schemaConfig = schema.getRequest().getProperties();
    schemaConfig.putAll(getConfig());
    getConfig().putAll(schemaConfig);

    String androidIDParameterName = valueOrDefault("ANDROID_ID_PARAMETER_NAME", "", getConfig());
    String AndroidID = valueOrDefault("ANDROID_ID", "", getConfig());
    String androidIDMD5ParameterName = valueOrDefault("ANDROID_ID_MD5_PARAMETER_NAME", "", getConfig());
    String androidIDMD5 = valueOrDefault("ANDROID_ID_MD5", "", getConfig());
    String googleIDParameterName = valueOrDefault("GOOGLE_ID_PARAMETER_NAME", "", getConfig());
    String googleID = valueOrDefault("GOOGLE_ID", "", getConfig());

    String key = null;
    String value = null;
    String valueIdentifier = null;

    // Prefer the Google id, then the Android id, then the MD5 of the Android id
    if (!googleID.trim().equals("") && !googleIDParameterName.trim().equals("")) {
      key = googleIDParameterName;
      value = googleID;
      valueIdentifier = key + value;
    } else if (!AndroidID.trim().equals("") && !androidIDParameterName.trim().equals("")) {
      key = androidIDParameterName;
      value = AndroidID;
      valueIdentifier = key + value;
    } else {
      key = androidIDMD5ParameterName;
      value = androidIDMD5;
      valueIdentifier = key + value;
    }

    getConfig().put("COMPOSITE_PARAMETER_VALUE_IDENTIFIER", valueIdentifier);
    getConfig().put("COMPOSITE_PARAMETER_VALUE", value);
    getConfig().put("COMPOSITE_PARAMETER_KEY", key);
  }

  private static String valueOrDefault(
      String key,
      String defaultValue,
      Map<String, String> map
  ) {
    String r = map.get(key);
    if (r == null) {
      r = defaultValue;
    }
    return r;
  }

  public static void logInChunks(String prefix, String message) {
    int start = 0;
    while (start < message.length()) {
      int end = message.length() < start + 5000 ? message.length() : start + 5000;
      logger.info(prefix + " " + message.substring(start, end));
      start = start + 5000;
    }
  }

  @Override
  public LoadedAd2 load(T schema, AdEngineContext engineContext) throws AdException {
    Map<String, String> results = solicit(schema.getRequest(), getConfig());

    String noAd = results.get("ERROR_NO_ADS");

    if (noAd != null && !noAd.isEmpty()) {
      throw new AdException("NO ADS");
    }

    logger.debug("Loadad got ad propes making render engine");
    Ad ad = renderer.render(results, engineContext);
    return new AdResult(ad, results);
  }

  public Map<String, String> getConfig() {
    return config;
  }

  protected final Map<String, String> solicit(HttpRequestSpec sr, Map<String, String> config) throws AdException {
    logger.info("solicit engine loading ad");

    try {
      Map<String, String> headers = new HashMap<String, String>();
      Map<String, String> properties = new HashMap<String, String>(config);

      String needsGuid = properties.get("NEEDS_GUID_COUNT");
      int guidCount = needsGuid == null ? 0 : Integer.parseInt(needsGuid);
      for (int i = 1; i <= guidCount; i++) {
        properties.put("GUID_" + i, UUID.randomUUID().toString());
      }

      String needsPackages = properties.get("NEEDS_PACKAGES");
      if (needsPackages != null && needsPackages.equalsIgnoreCase("true")) {
        properties.put("SYSTEM_PACKAGES", StringUtil.join(context.getInstalledPackages(), ";"));
      }

      String sDelimiter = "<-!.*?->";
      if (properties.containsKey("CONDITIONAL_DELIMITER")) {
        sDelimiter = properties.get("CONDITIONAL_DELIMITER");
      }

      for (Entry<String, String> i : this.schema.getStrippedProperties().entrySet()) {
        if ("true".equals(properties.get("SHOW_LOGS"))) {
          logger.debug("Adding stripped " + i.getKey().toUpperCase());
        }
        properties.put(i.getKey().toUpperCase(), i.getValue());
      }

      if ("true".equals(properties.get("SHOW_LOGS"))) {
        for (Entry<String, String> i : properties.entrySet()) {

          logger.debug("INPUT PROPERTY: " + i.getKey() + " : " + i.getValue());
        }
      }

      properties.putAll(new ExpressionInterpreter("PRE_REQUEST_IDENTIFIERS", properties, sDelimiter).evaluate());

      if ("true".equals(properties.get("SHOW_LOGS"))) {
        for (Entry<String, String> i : properties.entrySet()) {

          logger.debug("POST PRE REQUEST CONDITIONAL PROPERTY: " + i.getKey() + " : " + i.getValue());
        }
      }

      for (Entry<String, String> i : sr.getHeaders().entrySet()) {
        if ("true".equals(properties.get("SHOW_LOGS"))) {
          logger.debug("Adding header: " + PlaceholderResolver.resolvePlaceholders(i.getKey(), properties) + " " + PlaceholderResolver.resolvePlaceholders(i.getValue(), properties));
        }
        headers.put(
            PlaceholderResolver.resolvePlaceholders(i.getKey(), properties),
            PlaceholderResolver.resolvePlaceholders(i.getValue(), properties)
        );
      }

      if ("true".equals(properties.get("ABORT_REQUEST"))) {
        throw new AdException("aborted");
      }

      HashSet<String> keys = new HashSet<String>(properties.keySet());
      for (String prop : keys) {
        properties.put(prop, PlaceholderResolver.resolvePlaceholders(properties.get(prop), properties));
      }

      String url = PlaceholderResolver.resolvePlaceholders(sr.getUrl(), properties).replaceAll("\n", "");
      String requestMethod = PlaceholderResolver.resolvePlaceholders(sr.getMethod(), properties);
      String requestBody = PlaceholderResolver.resolvePlaceholders(sr.getBody(), properties);

      if ("true".equals(properties.get("SHOW_LOGS"))) {
        logger.info("url: " + url);
        logger.info("requestMethod: " + requestMethod);
        logger.info("requestBody: " + requestBody);
      }

      String response = "";

      if (!url.equals("")) {
        if (!headers.containsKey("Connection")) {
          headers.put("Connection", "close");
        }

        HttpResponse httpResponse = HttpUtil.execute(new URL(url), headers, requestMethod, requestBody, HttpUtil.TIMEOUT_MILLIS);
        response = new String(httpResponse.getBody(), "UTF-8");

        if ("true".equals(properties.get("MAP_HEADERS"))) {
          for (Entry<String, List<String>> i : httpResponse.getHeaders().entrySet()) {

            List<String> value = i.getValue();
            String key = i.getKey();

            if (key != null && value != null) {
              if (value.size() > 0 && value.get(0) != null) {
                properties.put("RESPONSE_HEADER_" + key, value.get(0));
                properties.put("RESPONSE_HEADER_UPPER_" + key.toUpperCase(), value.get(0));
              }
              if (value.size() > 1) {
                for (int i1 = 1; i1 < value.size(); i1++) {
                  if (value.get(i1) != null) {
                    properties.put("RESPONSE_HEADER_" + i1 + "_" + key, value.get(i1));
                    properties.put("RESPONSE_HEADER_UPPER_" + i1 + "_" + key.toUpperCase(), value.get(i1));
                  }
                }
              }
            }
          }
        }
      }

      properties.put("SOLICIT_RESPONSE", response);

      if ("true".equals(properties.get("SHOW_LOGS"))) {
        logInChunks("ad request response: ", response);
        logger.debug("SOLICIT_RESPONSE " + response);
      }

      Map<String, String> responseProperties = new ExpressionInterpreter("POST_REQUEST_IDENTIFIERS", properties, sDelimiter).evaluate();
      properties.putAll(responseProperties);

      if ("true".equals(properties.get("SHOW_LOGS"))) {
        logger.debug("SOLICIT_RESPONSE " + response);
        for (Entry<String, String> i : properties.entrySet()) {

          logger.debug("POST POST REQUEST CONDITIONAL PROPERTY: " + i.getKey() + " : " + i.getValue());
        }
      }

      if ("true".equals(properties.get("DUMP_PROPERTIES"))) {
        dumpPropertiesAsync(context, properties);
      }

      return properties;
    } catch (MalformedURLException ex) {
      logger.error("MALFORMED", ex);
      throw new AdException("MALFORMED", ex);
    } catch (IOException ex) {
      logger.error("IOException " + ex.getMessage(), ex);
      throw new AdException("IOException ", ex);
    } catch (HttpUnauthorizedException ex) {
      logger.error("FourOhOneException", ex);
      throw new AdException("FourOhOneException ", ex);
    } catch (Throwable ex) {
      logger.error("FourOhOneException", ex);
      throw new AdException("FourOhOneException ", ex);
    }
  }

  public void dumpPropertiesAsync(AdContext context, Map<String, String> properties) {
    new Thread(new PropertiesDumpTask(this, properties, context)).start();
  }
}
