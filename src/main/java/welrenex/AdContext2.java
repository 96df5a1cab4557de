package welrenex;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Holds the log that the ad client settings and their save tasks write to.
 */
public class AdContext2 {

    static final Logger log = LoggerFactory.getLogger(AdContext2.class);
}
