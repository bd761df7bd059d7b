/* Stand-in for the Wearable data layer of Google Play services (not to be had here): its entry points. */
package com.google.android.gms.wearable;

import com.google.android.gms.common.api.Api;

public class Wearable {
    public static final Api API = new Api();
    public static final DataApi DataApi = new DataApi();
    public static final MessageApi MessageApi = new MessageApi();
    public static final NodeApi NodeApi = new NodeApi();
}
