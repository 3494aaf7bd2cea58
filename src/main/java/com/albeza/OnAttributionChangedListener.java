/*
 * Callback that receives an AdjustAttribution through onAttributionChanged.
 */
package com.albeza;

/**
 * attribution update Callback
 */
@SuppressWarnings("unused")
public interface OnAttributionChangedListener {

    void onAttributionChanged(AdjustAttribution attribution);
}
