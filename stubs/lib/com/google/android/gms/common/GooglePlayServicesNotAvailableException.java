// Stand-in for Google Play services' GooglePlayServicesNotAvailableException (never thrown here: the services are always present).
package com.google.android.gms.common;

public class GooglePlayServicesNotAvailableException extends Exception {
}
