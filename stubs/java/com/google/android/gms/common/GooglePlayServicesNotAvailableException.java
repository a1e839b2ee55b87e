/* Stand-in for Google Play services' exception of that name (ad services are not rebuilt here). */
package com.google.android.gms.common;

public class GooglePlayServicesNotAvailableException extends Exception {
}
