package com.appsflyer;

/**
 * Stand-in for the AppsFlyer SDK (stubs/): told of the install's conversion data, which only
 * AppsFlyer's servers know, so the stand-in never calls it.
 */
public interface AppsFlyerConversionListener {
}
