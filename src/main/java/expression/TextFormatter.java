/*
 * Builds display text from a format that uses %d, %s and %% placeholders plus a list of argument
 * expressions, and passes the text to a ValueListener. splitFormat cuts the format into literal
 * pieces and placeholder tokens. parseArguments builds a ValueExpression for each argument
 * containing '@' and a DynamicValue for the others, with this object as their listener. Any change
 * reported by an argument makes format() rebuild the whole string and call listener.onTextChanged.
 */
package expression;

import app.settings.AnimationHost;

import java.util.ArrayList;

public class TextFormatter implements DynamicValue.AttributeListener, ValueExpression.ValueListener {

    public AnimationHost host;

    public ValueExpression.ValueListener listener;

    public ArrayList<String> formatParts;
    public ArrayList<Object> arguments;

    public boolean active;

    public TextFormatter(AnimationHost host, String format,
                         String paraTxt, ValueExpression.ValueListener listener) {

        this.host = host;

        this.listener = listener;

        formatParts = splitFormat(format);

        arguments = parseArguments(paraTxt);

        // Set only after the arguments exist. The ValueExpressions built in parseArguments call
        // onTextChanged from their own constructors, and format() returns early until this flag is
        // true.
        active = true;

        format();
    }

    private static final int BASE_TEXT = 0;
    private static final int FORMATTER_BASE = 1;

    /**
     * Example: "ab%dcd%%" gives ["ab", "%d", "cd", "%"]. A leading "%d" adds an empty literal
     * before it. A '%' followed by any other character drops both characters, and a trailing lone
     * '%' produces nothing.
     */
    public static ArrayList<String> splitFormat(String txt) {

        ArrayList<String> list = new ArrayList<String>();

        int state = BASE_TEXT;

        int count = txt.length();

        char ch;
        String buffer = "";

        for (int i = 0; i < count; i++) {
            ch = txt.charAt(i);

            switch (state) {
                case BASE_TEXT:
                    if (ch == '%') {
                        state = FORMATTER_BASE;
                        // The buffer is added even when it is empty, for example between adjacent
                        // placeholders. Empty pieces append nothing in format().
                        list.add(buffer);
                        buffer = "";
                    } else
                        buffer += ch;
                    break;

                case FORMATTER_BASE:

                    if (ch == 'd')
                        list.add("%d");
                    else if (ch == '%') {
                        list.add("%");
                    } else if (ch == 's')
                        list.add("%s");

                    state = BASE_TEXT;
                    break;

            }
        }

        if (!buffer.equals(""))
            list.add(buffer);

        return list;
    }

    @Override
    public void onValueChanged(String name, float value) {
        format();
    }

    public final void format() {

        if (!active)
            return;

        int index = 0;
        StringBuffer result = new StringBuffer();
        result.append("");

        DynamicValue value;

        for (String i : formatParts) {
            if (i.equals("%d")) {

                // Arguments are used in order. Each %d needs a DynamicValue at its position (an
                // argument without '@') and each %s needs a ValueExpression (an argument with
                // '@'). Otherwise the cast fails, and running out of arguments throws.
                value = (DynamicValue) arguments.get(index++);

                // The cast truncates toward zero, so 3.9 prints as 3 and -1.5 as -1.
                int intValue = (int) value.getValue();

                // unread and missed counters are capped at "99+"
                if (value.expression != null
                        && (value.expression.equals("#sms_unread_count")
                        || value.expression.equals("#call_missed_count"))
                        && intValue >= 100)

                    result.append("99+");
                else
                    result.append(intValue);
            } else if (i.equals("%s")) {
                result
                        .append(((ValueExpression) arguments.get(index++))
                                .getValue());
            } else
                result.append(i);
        }

        // listener must be non-null. It is called on every rebuild, even when the text has not
        // changed.
        listener.onTextChanged(result.toString());
    }

    public final ArrayList<Object> parseArguments(String paraTxt) {
        ArrayList<Object> list = new ArrayList<Object>();

        // A null argument text leaves the list empty, so any %d or %s placeholder then fails in
        // format().
        if (paraTxt != null) {
            ArrayList<String> parts = DynamicValue.splitArguments(paraTxt);

            for (String i : parts) {
                if (i.contains("@"))
                    list.add(new ValueExpression(host, i, this));
                else
                    list.add(new DynamicValue(host, null, i, 0, this, false));
            }
        }

        return list;
    }

    @Override
    public void onTextChanged(String text) {
        format();
    }
}
