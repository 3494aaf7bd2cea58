// Stand-in for Adjust's com.adjust.sdk.AdjustSessionFailure, renamed into com.albeza (the Adjust SDK is not served): used only as a type.
package com.albeza;

public class AdjustSessionFailure {
}
