package net.nordarel.agent.poller.request_table;

import java.util.stream.Stream;

import net.nordarel.agent.poller.requests.BulkRequest;

/**
 * Read-only view of bulk requests keyed by string, with range access over an ordered key space.
 */
public interface BulkRequestsTable {

    /**
     * Initialize.
     */
    void init();

    /**
     *  Collect all in-memory 'pollingTableBulkRequestsTable'
     */
    Stream<BulkRequest> stream();

    /**
     * Collect all in-memory 'pollingTableBulkRequestsTable' between fromKey (inclusively) and toKey (exclusively)
     */
    Stream<BulkRequest> stream(String fromKey, String toKey);

}
