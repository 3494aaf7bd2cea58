/*
 * Connection states returned by NetworkUtils, plus AUTO.
 */
package net.lanvotro;

public enum NetworkType {
    AUTO, NONE, WIFI, MOBILE
}
