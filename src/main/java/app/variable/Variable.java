/*
 * A named string value in a template, with listeners, optional persistence, threshold triggers and
 * child animations. setValue drives everything. It ignores unchanged values, persists the new one,
 * notifies listeners in order, and fires triggers when a numeric change meets the threshold.
 * parseVariable reads the type, threshold, thresholdtype, expression and persist attributes, then
 * the VariableAnimation and Trigger children up to the closing Var tag. As a DynamicValue and
 * ValueExpression listener, the variable feeds their results into setValue.
 */
package app.variable;

import actions.Trigger;
import animation2.Animation;
import animation2.VariableAnimation;
import app.settings.AnimationHost;
import expression.DynamicValue;
import expression.ValueExpression;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;

import java.util.ArrayList;

import org.xmlpull.v1.XmlPullParser;

public class Variable implements DynamicValue.AttributeListener, ValueExpression.ValueListener {

    public String name;
    public ArrayList<VariableListener> listeners;
    public ArrayList<Animation> animations;

    public String value;
    public AnimationHost owner;

    public String valueType;

    /**
     * Defaults to 0. With triggers present, any numeric change then fires them, even "1" to "1.0",
     * whose difference is 0.
     */
    public float threshold;
    /**
     * Held as a float and compared with 0, 1 and 2. Any other value never fires triggers.
     */
    public float thresholdType;

    public ArrayList<Trigger> triggers;

    public static final String PERSIST_FILE = "template_variables";
    /**
     * Stays null unless persist="true" was parsed.
     */
    public SharedPreferences persistStore;

    public Variable(AnimationHost owner, String name) {
        this.thresholdType = 0;
        this.owner = owner;
        this.name = name;
        listeners = new ArrayList<>();
        animations = new ArrayList<>();
    }

    @Override
    public void onValueChanged(String property, float value) {
        // A float renders with a decimal, so 3 arrives as "3.0".
        this.setValue(value + "");
    }

    public String getName() {
        return name;
    }

    public void addListener(VariableListener listener) {
        // Listeners are compared with equals, and duplicates are not added again.
        int index = listeners.indexOf(listener);
        if (index == -1) {
            listeners.add(listener);
        }
    }

    public void setValue(String value) {
        // TextUtils.equals treats two nulls as equal. An unchanged value skips persistence,
        // listeners and triggers.
        if (TextUtils.equals(this.value, value)) {
            return;
        }
        String oldValue = this.value;
        this.value = value;
        if (persistStore != null) {
            // apply() writes to disk asynchronously.
            persistStore.edit().putString(name, value).apply();
        }

        for (int i = 0; i < listeners.size(); i++) {
            listeners.get(i).onVariableChanged(name, value);
        }

        //变化量达到阈值时执行trigger
        try {
            // Both values must be non-empty, so the first value assigned never fires triggers. A
            // non-numeric value throws in parseFloat, which skips triggers after listeners have
            // already run.
            if (triggers != null && !TextUtils.isEmpty(oldValue) && !TextUtils.isEmpty(value)) {
                if (Math.abs(Float.parseFloat(oldValue) - Float.parseFloat(value)) >= threshold) {
                    float newV = Float.parseFloat(value);
                    float oldV = Float.parseFloat(oldValue);
                    // Example with threshold 5 and old value "10": the new value "16" gives +6,
                    // which fires under type 1 or 0; the new value "4" gives -6, which fires under
                    // type 2 or 0.
                    boolean execute =
                            (thresholdType == 1 && newV - oldV >= threshold) ||
                                    (thresholdType == 2 && oldV - newV >= threshold) ||
                                    thresholdType == 0;

                    if (execute) {
                        for (Trigger trigger : triggers) {
                            trigger.fire();
                        }
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public String getValue() {
        return value;
    }

    public boolean parseVariable(XmlPullParser parser) {
        String type = parser.getAttributeValue(null, "type");
        valueType = type;

        String threshold = parser.getAttributeValue(null, "threshold");

        if (threshold != null) {
            try {
                this.threshold = Float.parseFloat(threshold);
                // The list exists as soon as a threshold is given, even with no Trigger children.
                triggers = new ArrayList<>();

                String thresholdtype = parser.getAttributeValue(null, "thresholdtype");
                //0 - any, 1 - positive, 2 - negative
                if (thresholdtype != null) {
                    thresholdType = Float.parseFloat(thresholdtype);
                }
            } catch (Throwable t) {
            }
        }


        String expression = parser.getAttributeValue(null, "expression");
        if (expression != null) {
            if (isNumberType()) {
                // The expression is only bound when the owner reports the name as bindable.
                // Otherwise this variable does not follow it.
                DynamicValue value = new DynamicValue(owner, name, expression, 0, null, false);
                if (name != null && owner.isBindable(name, value.expression)) {
                    value.addListener(this);
                }
            } else {
                // Text expressions report back through onTextChanged.
                new ValueExpression(owner, expression, this);
            }
        }

        // persist="true": the value is kept across runs of the template, and a run starts from it
        if ("true".equals(parser.getAttributeValue(null, "persist"))) {
            // The store is set before the restoring setValue, so the restored value is also
            // written back.
            persistStore = owner.context.getSharedPreferences(PERSIST_FILE, Context.MODE_PRIVATE);
            if (persistStore.contains(name)) {
                setValue(persistStore.getString(name, null));
            }
        }

        try {
            int eventType = parser.next();
            while (eventType != XmlPullParser.END_DOCUMENT) {
                switch (eventType) {
                    case XmlPullParser.START_DOCUMENT:
                        break;
                    case XmlPullParser.START_TAG:
                        // Each child parser consumes its own element, so this loop resumes after
                        // it.
                        parseChild(parser);
                        break;
                    case XmlPullParser.END_TAG:
                        String name = parser.getName();
                        // This local name shadows the field. It matches the closing Var tag.
                        if (name.equals("Var")) {
                            return true;
                        }
                        break;
                }
                eventType = parser.next();
            }
        } catch (Throwable t) {
            t.printStackTrace();
        }

        return false;
    }

    public final void parseChild(XmlPullParser parser) {
        Object node = null;
        boolean success = false;
        ArrayList var = null;
        String name = parser.getName();
        if (name.equals("VariableAnimation")) {
            node = new VariableAnimation(owner, this);
            success = ((VariableAnimation) node).parseKeyFrames(parser);
            // A child that fails to parse is dropped.
            if (!success) {
                return;
            }
            // The animation is registered with the owner as well as kept in animations.
            owner.addAnimation((Animation) node);

            var = animations;
        } else if (name.equals("Trigger")) {
            node = new Trigger(owner);

            success = ((Trigger) node).parseTrigger(parser, "Trigger");
            if (!success) {
                return;
            }

            // Created here when no threshold attribute was given. Threshold and type then stay 0,
            // so any numeric change fires.
            if (triggers == null) {
                triggers = new ArrayList<>();
            }
            var = triggers;
        }

        if (var != null) {
            var.add(node);
        }
    }

    public boolean isNumberType() {
        // A missing type counts as numeric.
        return valueType == null || valueType.equals("number");
    }

    @Override
    public void onTextChanged(String value) {
        this.setValue(value);
    }
}
