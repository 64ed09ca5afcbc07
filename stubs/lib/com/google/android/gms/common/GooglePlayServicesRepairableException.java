// Stand-in for Google Play services' GooglePlayServicesRepairableException (never thrown here: the services are always present).
package com.google.android.gms.common;

public class GooglePlayServicesRepairableException extends Exception {
}
