package welrenex;

import java.util.Map;

/**
 * A schema's response expressions by key.
 */
public final class ExpressionSet {

    private final Map<String, Expression> expressions;

    public ExpressionSet(Map<String, Expression> expressions) {
        this.expressions = expressions;
    }
}
