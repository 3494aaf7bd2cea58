/*
 * Writes the value of an expression into a named engine variable, either at once or after a delay.
 * parseAttributes must run before execute, which skips when the condition is zero and otherwise
 * runs delayedRunnable inline or posts it.
 */
package actions;

import expression.DynamicValue;

import app.settings.AnimationHost;

import android.os.Handler;

import org.xmlpull.v1.XmlPullParser;

public class DelayedAction extends ScriptCommand {

	public DelayedAction(AnimationHost engine) {
		super(engine);
	}

	public String name;
	public String expression;
	public DynamicValue expressionValue;
	
	/**
	 * Evaluates the expression only when it runs, so a delayed post stores the value at firing
	 * time, and a result of 2f is stored as the string "2.0".
	 */
	public Runnable delayedRunnable = new Runnable() {
		public void run() {
			expressionValue.update(null, null);
			
	    	String value = expressionValue.getValue() + "";
	    	engine.setVariable(name, value);
		}
	};

    @Override
    public void execute() {
    	condition.update(null, null);
    	final float c = condition.getValue();
    	if (c == 0f) {
    		return;
    	}
    	
    	// delayCondition is read as last evaluated, not re-evaluated here
    	final float d = delayCondition.getValue();
    	if (d == 1f && delay != 0) {
    		// A no-argument Handler binds to the calling thread's Looper, so the delayed path
    		// needs a thread that has one.
    		Handler handler = new Handler();
    		handler.postDelayed(delayedRunnable, delay);
    	} else {
    		delayedRunnable.run();
    	}
	}
    
    @Override
    public boolean parseAttributes(XmlPullParser attributes, String closeTag) {
    	try {    		
    		name = attributes.getAttributeValue(null, "name");
    		expression = attributes.getAttributeValue(null, "expression");
    		expressionValue = new DynamicValue(engine, null, expression, 0f, null, false);
    		
    		condition = new DynamicValue(engine, null, attributes.getAttributeValue(null, "condition"), 1f, null, false);
    		
    		String d = attributes.getAttributeValue(null, "delay");
    		if (d != null) {
    			// A missing delay attribute keeps the inherited value; a non-integer throws, so
    			// this method returns false.
    			delay = Integer.parseInt(d);
    		}
    		delayCondition = new DynamicValue(engine, null, attributes.getAttributeValue(null, "delayCondition"), 1f, null, false);
    		return true;
    		
    	} catch(Exception e) {
    		e.printStackTrace();
    		return false;
    	}
    }
}
