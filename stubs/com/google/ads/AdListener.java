/*
 * Stand-in for the ad service's listener type; the stand-in banner never calls it.
 */
package com.google.ads;

/**
 * Has no methods, unlike the SDK's listener, with onReceiveAd and others.
 */
public interface AdListener {
}
