/*
 * Keeps the latest BulkRequest for each record key in a sorted concurrent map and serves the
 * values as streams in key order. A topic listener registered by the constructor fills the map,
 * and a later record with the same key replaces the earlier value.
 */
package net.nordarel.agent.poller.request_table.impl;

import java.io.Serializable;
import java.util.NavigableMap;
import java.util.concurrent.ConcurrentSkipListMap;
import java.util.stream.Stream;

import net.nordarel.agent.kafka.TopicListener;
import net.nordarel.agent.poller.request_table.BulkRequestsTable;
import net.nordarel.agent.poller.requests.BulkRequest;

import org.apache.kafka.clients.consumer.ConsumerRecord;
import org.apache.log4j.Logger;

public class BulkRequestsInMemoryTable implements BulkRequestsTable {
    private final static Logger log = Logger.getLogger(new Throwable().getStackTrace()[0].getClassName());

    private final String uuid;
    private final String areaName;
    private final String region;

    private final NavigableMap<String, BulkRequest> table = new ConcurrentSkipListMap<>();

    public BulkRequestsInMemoryTable(String uuid, String areaName, String region) {
        this.uuid = uuid;
        this.areaName = areaName;
        this.region = region;

        // Registration happens in the constructor, so records can arrive before init is called.
        // Each record's value must be a BulkRequest, or the cast in store throws
        // ClassCastException.
        TopicListener topicListener = TopicListener.getInstance();
        topicListener.setBulkQueriesTableListener(this::store);
    }

    @Override
    public void init() {
        // no initialization needed, listener is initialized in constructor
    }

    private void store(ConsumerRecord<String, Serializable> record) {
        table.put(record.key(), (BulkRequest) record.value());
    }

    @Override
    public Stream<BulkRequest> stream() {
        return table.values().stream();
    }

    @Override
    public Stream<BulkRequest> stream(String keyFrom, String keyUntil) {
        // String keys compare lexicographically: "a" to "c" yields keys such as "a" and "b1" but
        // not "c". A from key greater than the until key makes subMap throw
        // IllegalArgumentException.
        return table.subMap(keyFrom, keyUntil).values().stream();
    }
}
