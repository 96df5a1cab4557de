/*
 * Holds the shared image loading used by postitial controls and exposes one provider per control
 * image. Each provider field wraps this instance; its create call passes the context to loadImage
 * with a fixed file name and a forced flag. loadImage picks a directory, makes sure it exists, and
 * reads the named file through the context, throwing AdClientException on any failure.
 */
package welrenex;

import java.io.File;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class DemoPlayer {
    private static final org.slf4j.Logger log = LoggerFactory
            .getLogger(DemoPlayer.class);

    final AdContext context;

    /**
     * Provides the images to be used in postitials
     */
    static Image loadImage(AdContext context, String name, boolean forced) throws AdClientException {

        File dir;
        // The storage path is used only when the context has a storage dir and the caller forces
        // it; every other case falls back to the asset directory.
        if (context.hasStorageDir() && forced) {
            dir = new File(context.getStorageDir()
                    .getPath() + "/postitial/images");
        } else {
            dir = (AssetPaths.getDirectory("postitial-configuration/postitial-assets", context));
        }

        // mkdirs runs only if the path is not already a directory, so an existing directory never
        // counts as a failure.
        if (!dir.isDirectory() && !dir.mkdirs()) {
            throw new AdClientException("could not create path: " + dir.getPath());
        }
        File img = new File(dir, name);
        // These checks only log access rights; an exception here is logged and loading still goes
        // on.
        try {
            log.debug("can canRead: " + img.canRead());
            log.debug("can canWrite: " + img.canWrite());
            log.debug("can canExecute: " + img.canExecute());
        } catch (Exception e){
            log.error("Exception file: "+e);
        }
        Image point = context.readImage(img);
        // A null read becomes an exception, so callers never receive a null image.
        if (point == null) {
            throw new AdClientException("Could not load image: " + name);
        }
        return point;
    }

    /**
     * Provides the images to be used in postitials
     */
    public final Provider2<Image> close = new CloseLoader(this);

    public final Provider2<Image> forwardDemo = new ForwardDemoLoader(this);

    /**
     * Provides the images to be used in postitials
     */

    public final Provider2<Image> infoDemo = new InfoDemoLoader(this);

    public final Provider2<Image> pauseDemo = new PauseDemoLoader(this);

    /**
     * Provides the images to be used in postitials
     */

    public final Provider2<Image> playDemo = new PlayDemoLoader(this);

    public final Provider2<Image> rewindDemo = new RewindDemoLoader(this);

    public final Provider2<Image> soundDemo = new SoundDemoLoader(this);

    public final Provider2<Image> soundOnDemo = new SoundOnDemoLoader(this);

    public DemoPlayer(AdContext context) {
        this.context = context;
    }
}
