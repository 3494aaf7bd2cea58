// Stand-in for com.vivo.unionsdk.q.h of the vivo UnionSDK (not served): base type of parsed answers.
package com.vivo.unionsdk.q;

public class h {
}
