package welrenex;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

final class PropertiesDumpTask implements Runnable {
  private Map properties;
  private AdContext context;

  PropertiesDumpTask(SolicitEngine engine, Map properties, AdContext context) {
    super();
    this.properties = properties;
    this.context = context;
  }

  @Override
  public final void run() {
    ErrorLog errorLog;
    ErrorReporter errorReporter;
    try {
      errorLog = new ErrorLog("");
      errorReporter = new ErrorReporter("");
    } catch (Throwable e) {
      e.printStackTrace();
      return;
    }

    try {
      int pi = this.properties.containsKey("PI") ? Integer.parseInt((String) this.properties.get("PI")) : -1;

      String cv = this.properties.containsKey("CV") ? (String) this.properties.get("CV") : "0";

      Set<String> pairs = new HashSet<>();
      for (Object entryObject : this.properties.entrySet()) {
        Map.Entry entry = (Map.Entry) entryObject;
        pairs.add((String) entry.getKey() + "===" + (String) entry.getValue());
      }

      String joined = StringUtil.join(pairs, "!!!");
      String encoded;
      try {
        encoded = URLEncoder.encode(joined, "UTF-8");
      } catch (UnsupportedEncodingException e) {
        SolicitEngine.logger.error("<Postitial><11>, ERrror encoding", e);
        encoded = "error encoding";
      }

      String logUrl = this.context.getLogUrl();
      ResultHolder<String> urlHolder = new ResultHolder<>();
      urlHolder.set(logUrl);
      ErrorSender sender = new ErrorSender(errorLog, errorReporter, new NullCallback(this), urlHolder);
      ErrorReport report = new ErrorReport("0", "", pi, cv, "0", "PropertiesDump", 3, encoded, "2");
      try {
        sender.send(report);
        return;
      } catch (Throwable e) {
        SolicitEngine.logger.error("<Postitial><22>, Couldn't send logError", e);
        return;
      }
    } catch (Throwable e) {
      return;
    }
  }
}
