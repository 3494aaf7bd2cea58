/*
 * getAdid only returns null, so no ID is available here.
 */
package com.albeza;

@SuppressWarnings({"all", "unused"})
public class AdjustInstance {

    public String getAdid() {
        return null;
    }
}
