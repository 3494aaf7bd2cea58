/*
 * Turns gyroscope readings, or accelerometer readings when the device has no gyroscope, into
 * string values in an EngineHost. The first three keys get one value per axis. A fourth key turns
 * on processMotion, which writes a single motion magnitude to keys[3]. On the gyroscope path that
 * magnitude is the largest absolute rotation angle added up across events. On the accelerometer
 * path it is the largest change from a baseline reading, scaled to degrees. reset starts a new
 * baseline and a new settling window, so the registry calls it before each registration.
 */
package app.sensor;

import app.settings.EngineHost;

import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorManager;

public class GyroscopeTracker extends SensorHandler {
    public long lastTimestamp;
    public float angleX;        // total rotation around X axis
    public float angleY;        // total rotation around Y axis
    public float angleZ;        // total rotation around Z axis
    public boolean hasAngles;
    /**
     * Settling window in milliseconds, counted from the first integrated gyroscope event. It is
     * static, so every instance shares it.
     */
    public static int minDeltaMillis = 250;

    public boolean initialized = false;

    /**
     * First accelerometer reading after a reset; later readings are measured against it.
     */
    public float baseX = 0;
    public float baseY = 0;

    /**
     * Running averages per axis, allocated only once a usable sensor is found.
     */
    public float[] smoothedValues;

    public long startTime = 0;

   // konstruktor untuk GyroscopeTracker
   // inisialisasi sensor gyroscope dan meneruskan berbagai field kedalam kelas SensorHandler
   // jika sensor null, beralih ke sensor accelerometer
   // menerima sebuah objek EngineHost yang digunakan untuk menyimpan nilai-nilai sebagai sebuah String
   // nama sensor yang digunakan
   // sensorType parameter yang menunjukan sebuah tipe sensor
   // parameter array dari sebuah String
   // objek Sensor
   // objek SensorManager
    public GyroscopeTracker(EngineHost storage, String sensorName, int sensorType,
                            Sensor sensor, String[] keys, SensorManager sensorManager) {
        super(storage, sensorName, sensorType, sensor, keys);
        try {
            // With no gyroscope, the handler switches its own sensorType, so the registry routes
            // accelerometer events here and processMotion takes the accelerometer branch.
            if (this.sensor == null) {
                this.sensorType = Sensor.TYPE_ACCELEROMETER;
                this.sensor = sensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
                // With neither sensor present, sensor stays null and the registry neither
                // registers nor stores this handler.
                if (this.sensor == null) return;
            }
            smoothedValues = new float[3];
        } catch (Throwable ignored) { }

    }
    // metode yang mereset sebuah properti pada sub class SensorHandler
    @Override
    public void reset() {
        super.reset();
        // Clearing these makes the next accelerometer event the new baseline and restarts the
        // gyroscope settling window.
        initialized = false;
        startTime = 0;
    }

    @Override
    public void handleEvent(SensorEvent event) {
        try {
            // keys must have at least three entries; a null entry skips that axis.
            for (int i = 0; i < 3; i++) {
                if (keys[i] != null) {
                    if (sensorType == Sensor.TYPE_ACCELEROMETER) {
                        // Exponential average weighted 0.85 old and 0.15 new, e.g. previous 0,
                        // reading 9.8 gives 1.47.
                        smoothedValues[i] = smoothedValues[i] * 0.85f + event.values[i] * 0.15f;
                        valueStore.putString(keys[i], "" + smoothedValues[i]);
                    } else
                        valueStore.putString(keys[i],  ""
                                + (event.values[i] * 10));
                }
            }
            // keys has a fourth entry only when a combined motion value is wanted.
            if (keys.length > 3)
                processMotion(event);
        } catch (Throwable ignored) {
        }
    }

    public final void processMotion(SensorEvent event) {
        try {
            if (sensor == null) return;

            if (sensorType == Sensor.TYPE_ACCELEROMETER) {
                float x = event.values[0];
                float y = event.values[1];
                float z = event.values[2];
                // The first event after a reset only records the baseline and writes nothing.
                if (!initialized) {
                    baseX = x;
                    baseY = y;
                    initialized = true;
                } else {
                    if (keys.length > 3) {
                        // Takes the larger of the X and Y change, then maps one g (9.8) to 90
                        // degrees. When z is below zero, the X term adds 19.6. Example: baseX 0, x
                        // 4.9 and z above zero give 4.9/9.8*90 = 45; with z below zero they give
                        // |−4.9+19.6| = 14.7, which maps to 135.
                        float change = Math.max(z < 0 ? Math.abs((Math.abs(baseX) - Math.abs(x)) + 19.6f)
                                : Math.abs(baseX - x), (Math.abs(baseY - y))) / 9.8f * 90f;
                        valueStore.putString(keys[3], "" + change);
                    }
                }
            } else if (sensorType == Sensor.TYPE_GYROSCOPE) {
                // The first gyroscope event only stores its timestamp, since a time step needs two
                // events.
                if (lastTimestamp != 0) {
                    if (startTime == 0) startTime = System.currentTimeMillis();

                    // Timestamps are in nanoseconds, so 20,000,000 ns gives 0.02 s. At 1 rad/s
                    // that step adds about 1.146 degrees.
                    final float dT = (event.timestamp - lastTimestamp) * 0.000000001f;
                    final float dx = (float) Math.toDegrees(event.values[0] * dT);
                    final float dy = (float) Math.toDegrees(event.values[1] * dT);
                    final float dz = (float) Math.toDegrees(event.values[2] * dT);
                    // Until an angle has been added, a step over 3 degrees inside the settling
                    // window is dropped. The return also skips the timestamp update, so the next
                    // step is measured from the older timestamp.
                    if (!hasAngles && (Math.abs(dx) > 3 || Math.abs(dy) > 3 || Math.abs(dz) > 3)) {
                        if (System.currentTimeMillis() - startTime <= minDeltaMillis) {
                            return;
                        }
                    }
                    angleX += dx;
                    angleY += dy;
                    angleZ += dz;

                    if (keys.length > 3) {
                        float x = Math.abs(angleX);
                        float y = Math.abs(angleY);
                        float z = Math.abs(angleZ);
                        // Stores the largest absolute angle, in degrees, across the three axes.
                        float change = Math.max(Math.max(x, y), z);
                        valueStore.putString(keys[3], "" + change);
                    }
                    hasAngles = true;
                }
                lastTimestamp = event.timestamp;
            }
        } catch (Exception e) {
        }
    }
}
