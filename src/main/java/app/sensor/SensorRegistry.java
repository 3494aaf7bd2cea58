/*
 * A single SensorEventListener serving every sensor name. registerSensor turns a name into a type
 * using the Sensor TYPE_ constants, then on a new thread builds a matching handler, stores it
 * under the name and optionally registers it. onSensorChanged passes each event to every stored
 * handler whose sensorType equals the event sensor's type. unregisterAll and resumeAll switch
 * registration off and on but keep the handlers, and release drops the map. Every method that
 * touches the map holds the registry's own monitor.
 */
package app.sensor;

import app.settings.EngineHost;

import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;

import java.lang.reflect.Field;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

public class SensorRegistry implements SensorEventListener {

    public SensorManager sensorManager;
    /**
     * Keyed by sensor name, so registering the same name again replaces the stored handler.
     */
    public HashMap<String, SensorHandler> activeHandlers = new HashMap<String, SensorHandler>();
    /**
     * Filled lazily, e.g. TYPE_GYROSCOPE becomes "gyroscope".
     */
    public HashMap<String, Integer> sensorTypes;
    public Context context;

    public EngineHost valueStore = null;

    // konstruktor dengan 2 parameter utama berupa object context dan engineHost
    public SensorRegistry(Context context, EngineHost storage) {
        this.valueStore = storage;
        this.context = context;
        sensorManager = (SensorManager) context.getSystemService(Context.SENSOR_SERVICE);
    }

    /**
     * Handlers stay in the map with registered set to false, so resumeAll can register them again.
     */
    public synchronized void unregisterAll() {
        try {
            if (activeHandlers != null && activeHandlers.size() > 0) {
                for (Map.Entry<String, SensorHandler> sEntry : activeHandlers.entrySet()) {
                    SensorHandler handler = sEntry.getValue();
                    if (sensorManager != null && handler != null && handler.sensor != null && handler.registered) {
                        handler.registered = false;
                        sensorManager.unregisterListener(this, handler.sensor);
                    }
                }
            }
        } catch (Throwable ignored) {
        }
    }

    public final int lookupType(String sensorName) {
        Integer typeObj = sensorTypes.get(sensorName);
        if (typeObj == null) {
            // Names not found map to 0; loadSensorTypes must have run first.
            return 0;
        }
        return typeObj.intValue();
    }

    public final void loadSensorTypes() {
        // Loads once; later calls return early.
        if (sensorTypes != null && sensorTypes.size() > 0) return;
        sensorTypes = new HashMap<String, Integer>();

        try {
            Class clsSensor = Sensor.class;
            Field[] sFields = clsSensor.getFields();

            String name;
            for (Field field : sFields) {
                name = field.getName();
                if (name.startsWith("TYPE_")) {
                    try {
                        // Strips "TYPE_". Locale.US keeps lowercasing the same on any device
                        // locale.
                        name = name.substring(5).toLowerCase(Locale.US);
                        // Reads the static value. A field that cannot be read as an int is logged
                        // and skipped on its own.
                        sensorTypes.put(name, field.getInt(null));
                    } catch (Throwable e) {e.printStackTrace();}
                }
            }
        } catch (Throwable e) {e.printStackTrace();}
    }

    /**
     * Returns before the handler exists. With registerCurrentNow false the handler is stored
     * unregistered, and a later resumeAll registers it.
     */
    public void registerSensor(final String sensorName, final String[] keys, final boolean registerCurrentNow) {
        try {
            loadSensorTypes();
            if(sensorManager == null)
            {
                sensorManager = (SensorManager) context.getSystemService(Context.SENSOR_SERVICE);
            }
            if (sensorManager == null) return;

            // Handlers are built and registered on a new thread. The lock is the registry's own,
            // which the methods that iterate or clear the map hold too.
            new Thread()
            {
                public void run()
                {
                    try
                    {
                        synchronized (SensorRegistry.this)
                        {
                            if (activeHandlers == null) return;
                            int sensorType = lookupType(sensorName);
                            Sensor sensor = sensorManager.getDefaultSensor(sensorType);

                            SensorHandler sensorHandler = null;
                            // The name picks the class: "gyroscope" gets GyroscopeTracker,
                            // "accelerometer" gets ShakeDetector, and any other name gets the
                            // generic handler.
                            if (sensorName.equals("gyroscope"))
                                sensorHandler = new GyroscopeTracker(valueStore, sensorName, sensorType, sensor, keys, sensorManager);
                            else if (sensorName.equals("accelerometer"))
                                sensorHandler = new ShakeDetector(valueStore, sensorName, sensorType, sensor, keys);
                            else sensorHandler = new SensorHandler(valueStore, sensorName, sensorType, sensor, keys);

                            // A handler whose sensor could not be found is neither registered nor
                            // stored.
                            if (sensorManager != null && sensorHandler.sensor != null && !sensorHandler.registered) {
                                if (registerCurrentNow) {
                                    sensorHandler.registered = true;
                                    // Resetting before registering makes the first event start a
                                    // fresh baseline.
                                    sensorHandler.reset();
                                    sensorManager.registerListener(SensorRegistry.this, sensorHandler.sensor, SensorManager.SENSOR_DELAY_UI);
                                }
                                activeHandlers.put(sensorName, sensorHandler);
                            }
                        }
                    } catch (Throwable ex) {ex.printStackTrace();}
                }
            }.start();
        } catch (Throwable ex) {ex.printStackTrace();}
    }

    public synchronized void release() {
        try {
            // An empty map is left in place, so registerSensor can still add to it.
            if (activeHandlers != null && activeHandlers.size() > 0) {
                activeHandlers.clear();
                // After release the map is null, so later registerSensor calls register
                // nothing.
                activeHandlers = null;
            }
        } catch (Throwable ignored) {
        }
    }

    public synchronized void resumeAll() {
        try {
            if (activeHandlers != null && activeHandlers.size() > 0) {
                for (Map.Entry<String, SensorHandler> sEntry : activeHandlers.entrySet()) {
                    SensorHandler handler = sEntry.getValue();
                    // Only handlers marked unregistered are reset and registered again, so a
                    // second call does not register twice.
                    if (sensorManager != null && handler != null && handler.sensor != null && !handler.registered) {
                        handler.registered = true;
                        handler.reset();
                        sensorManager.registerListener(this, handler.sensor, SensorManager.SENSOR_DELAY_UI);
                    }
                }
            }
        } catch (Throwable ignored) { }
    }

    @Override
    public void onAccuracyChanged(Sensor sensor, int accuracy) {

    }

    @Override
    public synchronized void onSensorChanged(SensorEvent event) {
        // With no store, no handler has anywhere to write.
        if (valueStore == null) return;
        try {
            if (activeHandlers != null && activeHandlers.size() > 0) {
                for (Map.Entry<String, SensorHandler> sEntry : activeHandlers.entrySet()) {
                    SensorHandler handler = sEntry.getValue();
                    if(handler != null && event.sensor.getType() == handler.sensorType) {
                        handler.handleEvent(event);
                    }
                }
            }
        }
        catch (Throwable ex)
        {
            ex.printStackTrace();
        }
    }
}
