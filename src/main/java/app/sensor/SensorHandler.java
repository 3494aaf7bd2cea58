/*
 * Default handler that writes each value of an event, as a string, to the key at the same index.
 * SensorRegistry keeps the registered flag up to date. Subclasses override reset and handleEvent.
 */
package app.sensor;

import app.settings.EngineHost;

import android.hardware.Sensor;
import android.hardware.SensorEvent;

public class SensorHandler {

    public Sensor sensor = null;
    public int sensorType = -1;
    public String[] keys = null;
    public EngineHost valueStore = null;
    public boolean registered = false;

    public SensorHandler(EngineHost storage, String sensorName, int sensorType, Sensor sensor, String[] keys) {
        this.valueStore = storage;
        this.sensorType = sensorType;
        this.sensor = sensor;
        // Cloning means later changes to the caller's array do not reach this handler.
        if (keys != null) this.keys = keys.clone();
    }

    /**
     * Hook the registry calls before each registration; the base version does nothing.
     */
    public void reset() {
    }

    public void handleEvent(SensorEvent event) {
        try {
            if (keys != null && keys.length > 0) {
                // The loop runs over every event value, so keys needs at least that many entries;
                // null entries are skipped.
                for (int i = 0; i < event.values.length; i++) {
                    if (keys[i] != null) valueStore.putString(keys[i],
                            "" + event.values[i]);
                }
            }
        } catch (Throwable ignored) {
        }

    }
}
