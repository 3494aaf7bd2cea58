/*
 * Subscribes to every variable the expression names, computes once, and on each reported change
 * recomputes and pushes the result to all listeners. Parsing is recursive descent over two shared
 * cursor fields, text and pos. comparison calls sum, sum calls product, product calls unary and
 * unary calls primary; primary recurses into comparison for parentheses and into evaluate for
 * ifelse arguments. Any runtime exception during parsing makes compute fall back to the default.
 */
package expression;

import app.settings.AnimationHost;
import app.variable.VariableListener;

import java.util.ArrayList;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * A numeric value read from a template attribute: a number or an expression over host variables
 * (#name or @name), + - * / %, comparisons (== != < > <= >=, giving 1 or 0), parentheses and
 * ifelse(cond1, value1, ..., default). It is re-evaluated when a variable it reads changes, and
 * its listeners are told (name, value). A null expression gives the default; with the scale flag
 * the result is multiplied by the engine scale.
 */
public class DynamicValue implements VariableListener {

    public interface AttributeListener {
        void onValueChanged(String name, float value);
    }

    /**
     * Used only to subscribe; the parser reads names itself in primary. Group 1 is the name
     * without its sign, so "#w*2" subscribes to "w".
     */
    private static final Pattern VARIABLE = Pattern.compile("[#@]([A-Za-z_][A-Za-z0-9_.]*)");

    public AnimationHost host;
    public String name;
    public String expression;
    public float defaultValue;
    public boolean scaled;
    public float value;
    public ArrayList<AttributeListener> listeners = new ArrayList<AttributeListener>();

    /**
     * Parser cursor shared by all parse methods; evaluate saves and restores it so a nested
     * evaluation leaves the outer parse where it was.
     */
    private String text;
    private int pos;

    public DynamicValue(AnimationHost host, String name, String expression, float defaultValue, AttributeListener listener, boolean scaled) {
        this.host = host;
        this.name = name;
        this.expression = expression;
        this.defaultValue = defaultValue;
        this.scaled = scaled;
        // Subscriptions are registered before the first compute, and the given listener is added
        // last so it hears the computed value at once.
        if (expression != null) {
            Matcher m = VARIABLE.matcher(expression);
            while (m.find()) {
                host.addVariableListener(m.group(1), this);
            }
        }
        value = compute();
        if (listener != null) {
            addListener(listener);
        }
    }

    public float getValue() {
        return value;
    }

    /**
     * Sets the value directly (already scaled) and tells the listeners.
     */
    public void setValue(float value) {
        // Bypasses the expression; the next variable change replaces this value with a fresh
        // compute().
        this.value = value;
        notifyListeners();
    }

    /**
     * Attaches a listener and tells it the current value at once.
     */
    public void addListener(AttributeListener listener) {
        // A listener already present is not added twice, but it is still told the current value
        // again.
        if (!listeners.contains(listener)) {
            listeners.add(listener);
        }
        listener.onValueChanged(name, value);
    }

    /**
     * Re-evaluates the expression and tells the listeners.
     */
    public void update(String variable, String variableValue) {
        // The arguments are not used; the whole expression is re-evaluated against the host's
        // current variables.
        value = compute();
        notifyListeners();
    }

    @Override
    public void onVariableChanged(String variable, String variableValue) {
        update(variable, variableValue);
    }

    private void notifyListeners() {
        // The size is read on each pass, so a listener added during notification is also called in
        // this pass.
        for (int i = 0; i < listeners.size(); i++) {
            listeners.get(i).onValueChanged(name, value);
        }
    }

    private float compute() {
        // A null expression returns the default unscaled, while a default taken after a failed
        // parse is multiplied by host.scale like any other result.
        if (expression == null) {
            return defaultValue;
        }
        float v;
        try {
            v = evaluate(expression);
        } catch (RuntimeException e) {
            // Catches the parser's IllegalArgumentException, NumberFormatException from numbers
            // such as "1.2.3", and index errors from an ifelse without its closing parenthesis.
            v = defaultValue;
        }
        return scaled ? v * host.scale : v;
    }

    private float evaluate(String source) {
        String saved = text;
        int savedPos = pos;
        text = source;
        pos = 0;
        try {
            float v = comparison();
            skipSpaces();
            // The whole text must be consumed. In "2 3" the parser reads 2 and stops at '3', so
            // this throws and compute uses the default.
            if (pos != text.length()) {
                throw new IllegalArgumentException("unexpected '" + text.charAt(pos) + "' in " + text);
            }
            return v;
        } finally {
            text = saved;
            pos = savedPos;
        }
    }

    private float comparison() {
        float left = sum();
        skipSpaces();
        // The two-character operators are tried first so "<=" is not read as "<" plus a stray "=".
        // Only one comparison is read: in "1<2<3" the second "<" is left over and evaluate throws.
        String[] ops = {"==", "!=", "<=", ">=", "<", ">"};
        for (String op : ops) {
            if (text.startsWith(op, pos)) {
                pos += op.length();
                float right = sum();
                boolean r;
                switch (op) {
                    case "==": r = left == right; break;
                    case "!=": r = left != right; break;
                    case "<=": r = left <= right; break;
                    case ">=": r = left >= right; break;
                    case "<": r = left < right; break;
                    default: r = left > right; break;
                }
                return r ? 1 : 0;
            }
        }
        return left;
    }

    private float sum() {
        float v = product();
        // Left-associative, so "10-4-3" is (10-4)-3 = 3.
        while (true) {
            skipSpaces();
            if (peek('+')) {
                pos++;
                v += product();
            } else if (peek('-')) {
                pos++;
                v -= product();
            } else {
                return v;
            }
        }
    }

    private float product() {
        float v = unary();
        while (true) {
            skipSpaces();
            if (peek('*')) {
                pos++;
                v *= unary();
            } else if (peek('/')) {
                pos++;
                // This is float arithmetic: "7/2" gives 3.5, and dividing by zero gives Infinity
                // or NaN instead of throwing. % keeps the left operand's sign, so "-7%3" is -1.
                v /= unary();
            } else if (peek('%')) {
                pos++;
                v %= unary();
            } else {
                return v;
            }
        }
    }

    /**
     * Signs bind tighter than * and / and can stack, so "--5" is 5 and "-2*3" is -6.
     */
    private float unary() {
        skipSpaces();
        if (peek('-')) {
            pos++;
            return -unary();
        }
        if (peek('+')) {
            pos++;
            return unary();
        }
        return primary();
    }

    private float primary() {
        skipSpaces();
        if (pos >= text.length()) {
            throw new IllegalArgumentException("missing operand in " + text);
        }
        char c = text.charAt(pos);
        if (c == '(') {
            pos++;
            // Parentheses restart at comparison, so "(1<2)+1" is 2.
            float v = comparison();
            expect(')');
            return v;
        }
        if (c == '#' || c == '@') {
            int start = ++pos;
            // Reads the name up to the first character that is not a letter, digit, '_' or '.'. An
            // unset, empty or non-numeric value counts as 0 and does not fall back to the default.
            while (pos < text.length() && (Character.isLetterOrDigit(text.charAt(pos)) || text.charAt(pos) == '_' || text.charAt(pos) == '.')) {
                pos++;
            }
            String value = host.variables.resolve(text.substring(start, pos));
            try {
                return value == null || value.isEmpty() ? 0 : Float.parseFloat(value);
            } catch (NumberFormatException e) {
                return 0;
            }
        }
        if (Character.isDigit(c) || c == '.') {
            int start = pos;
            // No exponent is read here: in "1e3" the parse stops at 'e' and fails, and several
            // dots reach parseFloat and throw.
            while (pos < text.length() && (Character.isDigit(text.charAt(pos)) || text.charAt(pos) == '.')) {
                pos++;
            }
            return Float.parseFloat(text.substring(start, pos));
        }
        if (text.startsWith("ifelse", pos)) {
            pos += "ifelse".length();
            skipSpaces();
            expect('(');
            int start = pos;
            int depth = 1;
            // Finds the matching ')' by counting depth, ignoring quotes; if there is none, charAt
            // runs past the end and throws, which gives the default.
            while (depth > 0) {
                char ch = text.charAt(pos++);
                if (ch == '(') depth++;
                else if (ch == ')') depth--;
            }
            ArrayList<String> args = splitArguments(text.substring(start, pos - 1));
            // condition/value pairs; the last argument is the default
            for (int i = 0; i + 1 < args.size(); i += 2) {
                // Only the chosen branch is evaluated. With a=0.5, "ifelse(#a>1,10,#a>0,5,0)"
                // tests 0.5>1 (0), then 0.5>0 (1), and returns 5; with a=0 it returns the default
                // 0.
                if (evaluate(args.get(i)) != 0) {
                    return evaluate(args.get(i + 1));
                }
            }
            // With an even argument count the last value is also the fallback: for c1,v1,c2,v2
            // with no true condition, v2 is returned. "ifelse()" gives one empty argument, whose
            // evaluation throws.
            return evaluate(args.get(args.size() - 1));
        }
        throw new IllegalArgumentException("unexpected '" + c + "' in " + text);
    }

    private boolean peek(char c) {
        return pos < text.length() && text.charAt(pos) == c;
    }

    private void expect(char c) {
        skipSpaces();
        if (!peek(c)) {
            throw new IllegalArgumentException("expected '" + c + "' in " + text);
        }
        pos++;
    }

    private void skipSpaces() {
        while (pos < text.length() && Character.isWhitespace(text.charAt(pos))) {
            pos++;
        }
    }

    /**
     * Splits a function's argument text at the commas that are outside parentheses and quotes,
     * trimming each argument.
     */
    public static ArrayList<String> splitArguments(String args) {
        ArrayList<String> list = new ArrayList<String>();
        int depth = 0;
        boolean quoted = false;
        int start = 0;
        for (int i = 0; i < args.length(); i++) {
            char c = args.charAt(i);
            // A single quote toggles quoting, and the quotes stay in the argument text. "a,
            // f(b,c), 'x,y'" gives "a", "f(b,c)" and "'x,y'"; an empty string gives one empty
            // argument.
            if (c == '\'') {
                quoted = !quoted;
            } else if (!quoted && c == '(') {
                depth++;
            } else if (!quoted && c == ')') {
                depth--;
            } else if (!quoted && depth == 0 && c == ',') {
                list.add(args.substring(start, i).trim());
                start = i + 1;
            }
        }
        list.add(args.substring(start).trim());
        return list;
    }
}
