/*
 * Evaluates a text expression to a string and reports it through ValueListener.onTextChanged. The
 * constructor sorts the expression by its shape, checked in this order: an ifelse(...) call, terms
 * joined by '+', a quoted literal, a '#' or '@' variable reference, a numeric expression
 * containing '#', or plain text. It then builds child DynamicValues or ValueExpressions that call
 * back into this object. update() recomputes value for the chosen type and notifies the listener;
 * it runs once at the end of construction and again on each variable, attribute or child change.
 */
package expression;

import app.settings.AnimationHost;
import app.variable.VariableListener;

import java.util.ArrayList;

public class ValueExpression implements VariableListener, DynamicValue.AttributeListener {

    public AnimationHost host;
    public String expression;

    public int type;
    public String value;

    public ArrayList<DynamicValue> parts;
    public ArrayList<Object> operands;

    public ArrayList<ValueExpression> subExpressions;
    public DynamicValue dynamicValue;

    public ValueListener listener;

    /**
     * Stays false until parsing finishes, so callbacks fired by children while they are being
     * built return early from update().
     */
    public boolean ready;

    public static interface ValueListener {

        void onTextChanged(String text);
    }

    public ValueExpression(AnimationHost host, String expression,
                           ValueListener listener) {
        this.host = host;
        this.expression = expression;
        this.listener = listener;

        if (expression.isEmpty()) {
            value = "";
        } else {
            char firstChar = expression.charAt(0);

            // This is checked before '+', so a '+' inside the arguments of an ifelse does not make
            // the whole expression composite.
            if (expression.startsWith("ifelse")) {

                int start = expression.indexOf('(');
                String name = expression.substring(0, start);
                // The last character is dropped as the closing parenthesis, so the expression must
                // end with ')'. For example, ifelse(#a,'x','y') gives the arguments #a, 'x' and
                // 'y'.
                ArrayList<String> args = DynamicValue.splitArguments(expression.substring(
                        start + 1, expression.length() - 1));

                if (name.equals("ifelse")) {

                    type = TYPE_IFELSE;
                    parts = new ArrayList<DynamicValue>();
                    operands = new ArrayList<Object>();

                    // Example: the arguments c1, 'a', c2, b, 'z' give the conditions c1 and c2,
                    // the operands "a" and an expression for b, and then the default "z". operands
                    // therefore holds one more entry than parts, which evaluateIf relies on.
                    int size = args.size();

                    // condition/value pairs, the last argument is the default value
                    for (int i = 0; i < size - 1; i++) {
                        DynamicValue p = new DynamicValue(host, null,
                                args.get(i), 0, this, false);
                        parts.add(p);

                        String operand = args.get(++i);
                        // Any argument containing a quote is treated as a literal, with its first
                        // and last characters stripped.
                        if (operand.contains("'"))
                            operands.add(operand.substring(1, operand.length() - 1));
                        else
                            operands.add(new ValueExpression(host, operand, valueListener));
                    }

                    String operand = args.get(size - 1);
                    if (operand.contains("'"))
                        operands.add(operand.substring(1, operand.length() - 1));
                    else
                        operands.add(new ValueExpression(host, operand, valueListener));
                }
            } else if (expression.contains("+")) {
                type = TYPE_COMPOSITE;
                // All spaces are removed, quoted text included, before the split. Example: "#a +
                // 'x'" becomes "#a~'x'", giving the terms #a and 'x'.
                String txt = expression.replace(" ", "").replace("+", "~");
                subExpressions = parseTerms(txt);
            } else if (firstChar == '\'') {
                // Type 1 has no case in update(), so a literal keeps the value set here.
                type = 1;
                value = expression.substring(1, expression.length() - 1);
            } else if (firstChar == '#' || firstChar == '@') {
                type = TYPE_VARIABLE;
                // The leading marker is stripped, so both the listener registration and the lookup
                // in update() use the bare name.
                this.expression = expression.substring(1);
                host.addVariableListener(this.expression, this);
            } else {

                if (expression.contains("#")) {
                    type = TYPE_DYNAMIC;
                    dynamicValue = new DynamicValue(host, null,
                            expression, 0, this, false);
                } else {
                    type = 1;
                    value = expression;
                }
            }
        }

        ready = true;

        update();
    }

    private static final int TYPE_VARIABLE = 0;
    private static final int TYPE_IFELSE = 2;
    private static final int TYPE_DYNAMIC = 3;
    private static final int TYPE_COMPOSITE = 4;

    /**
     * Field initializers run before the constructor body, so this listener already exists when the
     * constructor creates child expressions with it.
     */
    public ValueExpression.ValueListener valueListener = new ValueExpression.ValueListener() {

        @Override
        public void onTextChanged(String text) {
            update();
        }
    };

    public String getValue() {
        return value == null ? "" : value;
    }

    public final ArrayList<ValueExpression> parseTerms(String expression) {
        ArrayList<ValueExpression> exps = new ArrayList<ValueExpression>();

        String[] terms = expression.split("~");

        for (int i = 0; i < terms.length; i++)
            exps.add(new ValueExpression(host, terms[i], valueListener));
        return exps;
    }

    /**
     * The default (the last operand) is taken first, and the first non-zero condition then
     * overrides it. Example: with the conditions 0 and 2, the second operand wins; with all
     * conditions at zero, the default stays.
     */
    public final void evaluateIf() {
        int count = parts.size();

        int nPart = -1;

        Object op = operands.get(count);

        if (op instanceof String)
            value = (String) op;
        else
            value = ((ValueExpression) op).getValue();

        for (int i = 0; i < count; i++) {
            // Conditions are compared as floats, so NaN counts as true.
            if (parts.get(i).getValue() != 0) {
                nPart = i;
                break;
            }
        }

        if (nPart != -1) {

            op = operands.get(nPart);

            if (op instanceof String)
                value = (String) op;
            else
                value = ((ValueExpression) op).getValue();
        }
    }

    public final void update() {
        if (!ready)
            return;

        switch (type) {
            case TYPE_VARIABLE:
                // resolve may yield null, which is turned into an empty string below.
                value = host.variables.resolve(expression);
                break;

            case TYPE_IFELSE:
                evaluateIf();
                break;

            case TYPE_DYNAMIC:
                // The number is truncated to an int before it becomes text, so 7.8 shows as "7".
                value = ""
                        + ((int) dynamicValue.getValue());
                break;

            case TYPE_COMPOSITE:
                // Joins each term's cached value. A term's change reaches this object through
                // valueListener, which rebuilds the whole string.
                value = "";
                for (ValueExpression i : subExpressions)
                    value += i.getValue();
                break;
        }

        if (value == null)
            value = "";

        // A null listener is allowed, for example for terms that are only read through getValue().
        if (listener != null)
            listener.onTextChanged(value);
    }

    @Override
    public void onValueChanged(String name, float value) {
        update();
    }

    @Override
    public void onVariableChanged(String name, String value) {
        update();
    }
}
