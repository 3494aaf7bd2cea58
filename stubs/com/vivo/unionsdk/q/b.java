// Stand-in for com.vivo.unionsdk.q.b of the vivo UnionSDK (not served): the request's result callback.
package com.vivo.unionsdk.q;

public interface b {
    void onDataLoadFailed(a_2 error);

    void onDataLoadSucceeded(h entity);
}
