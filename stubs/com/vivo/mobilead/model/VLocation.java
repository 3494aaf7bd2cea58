/* Stand-in for the vivo ad SDK's location value (see VivoAdManager). */
package com.vivo.mobilead.model;

public class VLocation {
}
