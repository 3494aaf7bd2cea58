// Stand-in for com.vivo.unionsdk.q.c of the vivo UnionSDK (not served): turns the answer's JSON into an entity.
package com.vivo.unionsdk.q;

import org.json.JSONObject;

public interface c {
    h parseData(JSONObject jsonData);
}
