package welrenex;

/**
 * JSON that can't be read, or a value that is missing or of another type.
 */
public class JsonException extends RuntimeException {

    public JsonException(Throwable cause) {
        super(cause.getMessage(), cause);
    }
}
