/* Stand-in for Google Play services (not to be had here): a call's result. */
package com.google.android.gms.common.api;

public interface Result {
    Status getStatus();
}
