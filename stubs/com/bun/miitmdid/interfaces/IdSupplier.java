/* Stand-in for the MIIT/MSA device-id SDK's id holder (see com.bun.miitmdid.core.MdidSdkHelper). */
package com.bun.miitmdid.interfaces;

public interface IdSupplier {
    String getOAID();
}
