// Stand-in for Adjust's com.adjust.sdk.AdjustAttribution, renamed into com.albeza (the Adjust SDK is not served): used only as a type.
package com.albeza;

public class AdjustAttribution {
}
