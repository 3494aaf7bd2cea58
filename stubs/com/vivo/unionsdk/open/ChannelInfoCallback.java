// Stand-in for com.vivo.unionsdk.open.ChannelInfoCallback of the vivo UnionSDK (not served): gets the channel id.
package com.vivo.unionsdk.open;

public interface ChannelInfoCallback {
    void onReadResult(String channelId);
}
