package welrenex;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Holds the log that the ad client settings and their save tasks write to.
 */
public class AdClient {

    static final Logger log = LoggerFactory.getLogger(AdClient.class);
}
