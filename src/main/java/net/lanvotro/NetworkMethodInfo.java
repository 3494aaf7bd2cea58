/*
 * Holds a reflected method together with its declaring class and the network type associated with
 * it, exposed through plain getters.
 */
package net.lanvotro;

import java.lang.reflect.Method;

/**
 * method info
 */
public class NetworkMethodInfo {
    public Method method;
    public NetworkType networkType;
    public Class<?> clazz;

    /**
     * get method
     */
    public Method getMethod() {
        return method;
    }

    /**
     * get networkType
     */
    public NetworkType getNetworkType() {
        return networkType;
    }

    /**
     * get clazz
     */
    public Class<?> getClazz() {
        return clazz;
    }

}
