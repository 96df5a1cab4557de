package welrenex;

import java.util.Map;
import java.util.concurrent.ExecutorService;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class JavaScriptRedirectEngine extends SolicitEngine<RenderSchema> {
  private static final Logger logger = LoggerFactory.getLogger(JavaScriptRedirectEngine.class);

  public JavaScriptRedirectEngine(
      AdContext adContext,
      Map<String, String> config,
      Renderer renderer,
      RenderSchema schema,
      ExecutorService executorService
  ) {
    super(adContext, config, renderer, schema, executorService);
    logger.debug("JAVASCRIPTREDIRECTSOLICITENGINE constructor");
  }

  @Override
  public LoadedAd2 load(RenderSchema schema, AdEngineContext engineContext) throws AdException {
    logger.debug("JAVASCRIPTREDIRECTSOLICITENGINE loadad");
    Map<String, String> results = solicit(schema.getRequest(), getConfig());
    String noAd = results.get("ERROR_NO_ADS");

    if (noAd != null && !noAd.isEmpty()) {
      throw new AdException("NO ADS");
    }

    ResultHolder<LoadResult> holder = new ResultHolder<>();

    context.loadAd(this.context, results, engineContext, new ResultCallback(this, holder));

    // Poll until the callback has stored a result
    while (holder.get() == null) {
      synchronized (holder) {
        try {
          holder.wait(10);
        } catch (final InterruptedException e) {
          logger.error("interrupted", e);
          Thread.currentThread().interrupt();
          throw new AdException("interrupted", e);
        }
      }
    }

    LoadResult handle = holder.get();

    if (!handle.isSuccess()) {
      throw new AdException("no ad");
    }

    Ad ad = handle.getAd();
    return new AdResult(ad, results);
  }
}
