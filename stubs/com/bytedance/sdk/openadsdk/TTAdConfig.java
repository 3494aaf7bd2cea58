// Stand-in for com.bytedance.sdk.openadsdk.TTAdConfig of Bytedance's ad SDK (not served): used only as a type argument.
package com.bytedance.sdk.openadsdk;

public class TTAdConfig {
}
