/*
 * An immutable record of one response expression: its text, a default value, start and end markers
 * with their offsets, and a true value, all fixed at construction and kept as given.
 */
package welrenex;

/**
 * One response expression of a schema.
 */
public final class Expression {

    private final String expression;
    private final String defaultValue;
    private final String start;
    private final String end;
    private final int endOffset;
    private final int startOffset;
    private final String trueValue;

    public Expression(String expression, String defaultValue, String start, String end, int endOffset, int startOffset, String trueValue) {
        this.expression = expression;
        this.defaultValue = defaultValue;
        this.start = start;
        this.end = end;
        this.endOffset = endOffset;
        this.startOffset = startOffset;
        this.trueValue = trueValue;
    }
}
