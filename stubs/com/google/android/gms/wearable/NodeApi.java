/* Stand-in for the Wearable data layer of Google Play services (not to be had here): lists the
 * connected peer. */
package com.google.android.gms.wearable;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.Result;
import com.google.android.gms.common.api.Status;

import java.util.Collections;
import java.util.List;

public class NodeApi {
    public interface GetConnectedNodesResult extends Result {
        List<Node> getNodes();
    }

    public PendingResult<GetConnectedNodesResult> getConnectedNodes(GoogleApiClient client) {
        return new PendingResult<GetConnectedNodesResult>(new GetConnectedNodesResult() {
            public List<Node> getNodes() {
                return Collections.singletonList(DataLayer.PEER);
            }

            public Status getStatus() {
                return Status.SUCCESS;
            }
        });
    }
}
