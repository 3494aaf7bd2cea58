/*
 * Publishes the current time into the host's variables as a looping animation that starts itself
 * when constructed.
 */
package animation2;

import app.settings.AnimationHost;

import org.xmlpull.v1.XmlPullParser;

public class ClockAnimation extends Animation {
	public AnimationHost host;
	
	public ClockAnimation(AnimationHost host) {
		super();
		this.host = host;
		
		start();		
	}
	
	@Override
	public long getDuration() {
		return host.clockInterval;
	}

	@Override
	public void applyTime(long time) {
		// milliseconds elapsed within the current hour
		host.variables.setVariable("time", System.currentTimeMillis() % 3600000L + "");
	}

	@Override
	public boolean parseKeyFrames(XmlPullParser parser) {
		return false;
	}

}
