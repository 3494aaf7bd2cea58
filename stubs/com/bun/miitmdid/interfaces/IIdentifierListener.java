/* Stand-in for the MIIT/MSA device-id SDK's callback (see com.bun.miitmdid.core.MdidSdkHelper). */
package com.bun.miitmdid.interfaces;

public interface IIdentifierListener {
    void OnSupport(boolean isSupport, IdSupplier supplier);
}
