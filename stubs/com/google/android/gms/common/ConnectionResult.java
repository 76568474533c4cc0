/*
 * Stand-in for Play services' ConnectionResult, which is not served: the stand-in link never fails,
 * so none is ever made.
 */
package com.google.android.gms.common;

public class ConnectionResult {
}
