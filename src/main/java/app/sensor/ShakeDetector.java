/*
 * Handles accelerometer events. It writes a smoothed value per axis to the first three keys. A
 * low-pass filter estimates gravity, and subtracting it gives linear acceleration. When any linear
 * axis goes past shakeRange, the "shake" counter in the store goes up by one. The shaking flag
 * then blocks further counts until readings have stayed below the range for longer than shakeWait.
 * Each event reads the threshold and wait from "shake_range" and "shake_wait", which overrides the
 * defaults.
 */
package app.sensor;

import app.settings.EngineHost;

import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.os.SystemClock;
import android.text.TextUtils;

public class ShakeDetector extends SensorHandler {

    /**
     * Threshold in the accelerometer's units (m/s²).
     */
    public float shakeRange = 17;
    public long lastShakeTime;
    /**
     * Milliseconds of quiet needed before another shake can count.
     */
    public float shakeWait = 1000;
    public boolean shaking = false;

    public float[] gravity = new float[3];
    public float[] linearAcc = new float[3];
    /**
     * Low-pass weight. Example: gravity 0 and reading 9.8 give 1.96, leaving 7.84 as linear
     * acceleration.
     */
    public static float filterAlpha = 0.8f;
    public float[] smoothed;

    public long firstMoveTime = 0;

    public ShakeDetector(EngineHost storage, String sensorName, int sensorType, Sensor sensor, String[] keys) {
        super(storage, sensorName, sensorType, sensor, keys);
        try {
            // With no sensor, smoothed stays null, and the registry does not keep this handler.
            if (this.sensor == null) return;
            smoothed = new float[3];
        } catch (Throwable ignored) {
        }
    }

    @Override
    public void reset() {
        super.reset();
        // Restarts the 500 ms window; the gravity estimate and the shaking flag are kept.
        firstMoveTime = 0;
    }

    /**
     * Only compared with zero. The first event just records it.
     */
    public float lastTimestamp;

    @Override
    public void handleEvent(SensorEvent event) {
        try {
            if (lastTimestamp != 0) {
                if (firstMoveTime == 0) firstMoveTime = System.currentTimeMillis();

                for (int i = 0; i < 3; i++) {
                    // An axis with a null key keeps linearAcc at 0, so it never triggers a shake.
                    if (keys[i] != null) {
                        gravity[i] = filterAlpha * gravity[i] + (1 - filterAlpha) * event.values[i];
                        linearAcc[i] = event.values[i] - gravity[i];

                        smoothed[i] = smoothed[i] * 0.85f + event.values[i] * 0.15f;
                        valueStore.putString(keys[i], "" + smoothed[i]);
                    }
                }

                String rangeStr = valueStore.getString("shake_range");
                // A stored value that is not a number throws; the outer catch then ends this event
                // before the timestamp update.
                if (!TextUtils.isEmpty(rangeStr)) shakeRange = Float.parseFloat(rangeStr);
                String waitStr = valueStore.getString("shake_wait");
                if (!TextUtils.isEmpty(waitStr)) shakeWait = Float.parseFloat(waitStr);

                if (Math.abs(linearAcc[0]) > shakeRange ||
                        Math.abs(linearAcc[1]) > shakeRange ||
                        Math.abs(linearAcc[2]) > shakeRange) {
                    // Counts only on the rising edge. Readings over the range in the first 500 ms
                    // are ignored while the gravity estimate, which starts at zero, is still
                    // settling.
                    if (!shaking && System.currentTimeMillis() - firstMoveTime > 500) {
                        String shakeStr = valueStore.getString("shake");
                        // A missing counter starts at 0, e.g. stored "4" becomes "5".
                        if (shakeStr == null || shakeStr.isEmpty()) shakeStr = "0";
                        int shakeCount = Integer.parseInt(shakeStr);
                        shakeCount++;
                        valueStore.putString("shake", "" + shakeCount);
                        shaking = true;
                        lastShakeTime = SystemClock.uptimeMillis();
                    }
                } else {
                    // Both times come from uptimeMillis, so this is measured on one clock.
                    if (Math.abs(SystemClock.uptimeMillis() - lastShakeTime) > shakeWait) shaking = false;
                }
            }

            lastTimestamp = event.timestamp;
        } catch (Throwable ignored) {
        }
    }
}
