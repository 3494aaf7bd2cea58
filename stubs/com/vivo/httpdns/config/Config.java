// Stand-in for com.vivo.httpdns.config.Config of the vivo HttpDNS SDK (not served): used only as a type.
package com.vivo.httpdns.config;

public class Config {
}
