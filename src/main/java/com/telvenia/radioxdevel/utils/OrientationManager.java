package com.telvenia.radioxdevel.utils;

import android.content.Context;
import android.view.OrientationEventListener;

import java.util.ArrayList;

/**
 * Tells listeners when the device turns to another quarter (0, 90, 180 or 270 degrees), from the
 * orientation sensor. init gives it the context it needs; the sensor is listened to only while a
 * listener is registered.
 */
public final class OrientationManager {

    public interface OrientationListener {
        void onOrientationChange(int orientation);
    }

    private static OrientationManager instance;

    private final ArrayList<OrientationListener> listeners = new ArrayList<>();
    private OrientationEventListener sensorListener;
    private int lastOrientation = -1;

    private OrientationManager() {}

    public static synchronized OrientationManager getInstance() {
        if (instance == null) instance = new OrientationManager();
        return instance;
    }

    public static void init(Context context) {
        final OrientationManager manager = getInstance();
        manager.sensorListener = new OrientationEventListener(context.getApplicationContext()) {
            @Override
            public void onOrientationChanged(int degrees) {
                manager.onSensorChanged(degrees);
            }
        };
    }

    /**
     * Rounds the sensor's degrees to the nearest quarter and reports it when it changes; an
     * unknown angle (flat device) is ignored.
     */
    void onSensorChanged(int degrees) {
        if (degrees == OrientationEventListener.ORIENTATION_UNKNOWN) return;
        int orientation = ((degrees + 45) / 90 % 4) * 90;
        if (orientation == lastOrientation) return;
        lastOrientation = orientation;
        for (OrientationListener listener : new ArrayList<>(listeners))
            listener.onOrientationChange(orientation);
    }

    public void register(OrientationListener listener) {
        if (!listeners.contains(listener)) listeners.add(listener);
        if (sensorListener != null && sensorListener.canDetectOrientation()) sensorListener.enable();
    }

    public void unregister(OrientationListener listener) {
        listeners.remove(listener);
        if (listeners.isEmpty() && sensorListener != null) sensorListener.disable();
    }
}
