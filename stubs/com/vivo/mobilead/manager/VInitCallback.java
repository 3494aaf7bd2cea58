/* Stand-in for the vivo ad SDK's init callback (see VivoAdManager). */
package com.vivo.mobilead.manager;

import com.vivo.mobilead.unified.base.VivoAdError;

public abstract class VInitCallback {
    public abstract void failed(VivoAdError error);

    public abstract void suceess();
}
