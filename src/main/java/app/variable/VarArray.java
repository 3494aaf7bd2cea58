/*
 * Maps variables onto one shared list of item values through per-variable index expressions.
 * parseVarArray reads Var and Item children up to the closing VarArray tag, then creates one
 * DynamicValue per variable named "<name>.index", with this as its listener. When an index
 * changes, onValueChanged sets that variable to the item at the index. When an item expression's
 * text changes, onTextChanged stores the new text and re-applies every index. vars/indexValues and
 * itemValues/itemExpressions are parallel lists kept the same length.
 */
package app.variable;

import app.settings.AnimationHost;
import expression.DynamicValue;
import expression.ValueExpression;

import java.util.ArrayList;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public class VarArray implements DynamicValue.AttributeListener, ValueExpression.ValueListener {

    public ArrayList<Variable> vars;
    /**
     * Index expression text for each entry of vars, at the same position.
     */
    public ArrayList<String> indexValues;
    public ArrayList<String> itemValues;
    /**
     * Holds null for a literal item and the ValueExpression for an "@" item, aligned with
     * itemValues.
     */
    public ArrayList<ValueExpression> itemExpressions;
    public ArrayList<DynamicValue> indexExpressions;
    public AnimationHost owner;
    public String type;

    public VarArray(AnimationHost owner) {
        this.owner = owner;
        vars = new ArrayList<>();
        indexValues = new ArrayList<>();
        itemValues = new ArrayList<>();
        itemExpressions = new ArrayList<>();
        indexExpressions = new ArrayList<>();
    }

    @Override
    public void onValueChanged(String attribute, float value) {
        //属性名形如 "变量名.index"，按index取对应的Item值
        String key = attribute.substring(0, attribute.lastIndexOf('.'));
        for (Variable var : vars) {
            // The value is truncated, so 2.7 picks item 2. A negative value or one at or beyond
            // the item count leaves the variable unchanged, and only the first variable with that
            // name is updated.
            if (var.getName().equals(key) && value >= 0 && value < itemValues.size()) {
                var.setValue(itemValues.get((int) value));
                break;
            }
        }
    }

    public boolean parseVarArray(XmlPullParser parser) {
        type = parser.getAttributeValue(null, "type");
        try {
            int eventType = parser.next();
            while (eventType != XmlPullParser.END_DOCUMENT) {
                switch (eventType) {
                    case XmlPullParser.START_DOCUMENT:
                        break;
                    case XmlPullParser.START_TAG:
                        String itemName = parser.getName();
                        if (itemName.equals("Var")) {
                            String varName = parser.getAttributeValue(null, "name");
                            String index = parser.getAttributeValue(null, "index");
                            // An existing variable in the owner's store is reused, so one name is
                            // shared with other users of the store.
                            Variable varInstance = owner.variables.getVariable(varName);
                            if (varInstance == null) {
                                varInstance = new Variable(owner, varName);
                                owner.variables.addVariable(varInstance);
                            }

                            // The array's type overrides any type the variable already had.
                            varInstance.valueType = type;
                            vars.add(varInstance);
                            indexValues.add(index);

                        } else if (itemName.equals("Item")) {
                            String value = parser.getAttributeValue(null, "value");
                            // A missing value attribute makes contains throw; the catch below then
                            // returns false.
                            if (!value.contains("@")) {
                                itemValues.add(value);
                                itemExpressions.add(null);
                            } else {
                                //含有@的值按表达式处理
                                ValueExpression expression = new ValueExpression(owner, value, this);
                                itemExpressions.add(expression);
                                itemValues.add(expression.getValue());
                            }
                        }
                        break;
                    case XmlPullParser.END_TAG:
                        if (parser.getName().equals("VarArray")) {
                            for (int i = 0; i < vars.size(); i++) {
                                Variable var = vars.get(i);
                                // Index expressions are built only after the closing tag, once
                                // every Var and Item has been recorded.
                                DynamicValue value = new DynamicValue(owner, var.getName() + ".index", indexValues.get(i), 0, this, false);
                                indexExpressions.add(value);
                            }
                            return true;
                        }
                        break;
                }
                eventType = parser.next();
            }
        } catch (XmlPullParserException e) {
            e.printStackTrace();
        } catch (Throwable t) {
            t.printStackTrace();
        }

        return false;
    }

    @Override
    public void onTextChanged(String value) {
        int index = 0;
        for (ValueExpression item : itemExpressions) {
            // This replaces the first expression item whose current text equals value but whose
            // slot still holds other text. It then re-applies every index so the variables pick
            // up the change.
            if (item != null && item.getValue().equals(value) && !value.equals(itemValues.get(index))) {
                // Remove then insert at the same position replaces the slot, so itemValues stays
                // aligned with itemExpressions.
                itemValues.remove(index);
                itemValues.add(index, value);
                break;
            }
            index++;
        }

        for (DynamicValue var : indexExpressions) {
            onValueChanged(var.name, var.getValue());
        }
    }
}
