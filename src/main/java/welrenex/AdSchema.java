package welrenex;

import java.io.Serializable;

/**
 * How the ads of one ad type are requested and rendered.
 */
public interface AdSchema extends Serializable {
}
