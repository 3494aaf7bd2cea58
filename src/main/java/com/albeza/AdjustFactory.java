/*
 * getLogger only returns null, so results need a null check.
 */
package com.albeza;

@SuppressWarnings({"all", "unused"})
public class AdjustFactory {

    public static ILogger getLogger() {
        return null;
    }
}
