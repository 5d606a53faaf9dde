/* Stand-in for Google Play services: the result of a failed connection. Only the type is used. */
package com.google.android.gms.common;

public class ConnectionResult {
}
