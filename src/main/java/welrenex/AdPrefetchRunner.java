/*
 * Downloads prefetched assets. run asks the ConfigStep for the asset list and splits it on ";".
 * For each non-blank entry it downloads the URL into the postitial-assets folder under the app's
 * files directory, naming the file after the last part of the URL path. An asset whose file
 * already exists is skipped. A failure on one asset is logged and the loop moves on to the next.
 */
package welrenex;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.util.HashMap;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Downloads the assets that the configuration names (URLs separated by ";") into the app's
 * storage, each once.
 */
public final class AdPrefetchRunner implements Runnable {

    private static final Logger log = LoggerFactory.getLogger(AdPrefetchRunner.class);
    private final AdContext context;
    private final ConfigStep step;

    public AdPrefetchRunner(AdContext context, ConfigStep step) {
        this.context = context;
        this.step = step;
    }

    @Override
    public void run() {
        // A null configuration means there is nothing to fetch, and no folder is created.
        Object assets = step.fetchConfig();
        if (assets == null) {
            return;
        }
        // The context must also implement ContextSource, as DeviceAdContext does, or this cast
        // throws.
        File dir = new File(((ContextSource) context).getContext().getFilesDir(), "postitial-assets");
        for (String asset : assets.toString().split(";")) {
            if (asset.trim().isEmpty()) {
                continue;
            }
            try {
                URL url = new URL(asset.trim());
                // Only the path's last segment is used, so a path "/img/logo.png" gives "logo.png"
                // and any query is dropped. Two URLs that end in the same name share one file, and
                // only the first of them is downloaded.
                File file = new File(dir, new File(url.getPath()).getName());
                // The checks short-circuit: an existing file skips the asset, the folder is
                // created only when missing, and a failed mkdirs skips the asset.
                if (file.exists() || (!dir.isDirectory() && !dir.mkdirs())) {
                    continue;
                }
                InputStream in = HttpUtil.openStream(url, new HashMap<String, String>());
                OutputStream out = new FileOutputStream(file);
                try {
                    IoUtil.copy(in, out);
                } finally {
                    in.close();
                    out.close();
                }
            } catch (Throwable e) {
                log.error("ERROR fetching asset " + asset, e);
            }
        }
    }
}
