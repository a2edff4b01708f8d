#!/usr/bin/env bash
# Starts what the agent's runs and tests talk to, each only when it is not already answering:
#  - the real Apache Kafka broker (fetched with Maven), one KRaft node on 127.0.0.1:9092;
#  - Debian's snmpd on udp 127.0.0.1:161 with stubs/snmpd.conf, the stand-in SNMP device.
# Data and logs go to $STATE (default /tmp/agent-services). "stubs/services.sh stop" ends both.
set -euo pipefail
here=$(cd "$(dirname "$0")" && pwd)
STATE=${STATE:-/tmp/agent-services}
mkdir -p "$STATE"

if [ "${1:-start}" = stop ]; then
    for p in kafka snmpd; do
        [ -f "$STATE/$p.pid" ] && kill "$(cat "$STATE/$p.pid")" 2>/dev/null || true
        rm -f "$STATE/$p.pid"
    done
    exit 0
fi

answers() { (exec 3<>"/dev/tcp/127.0.0.1/$1") 2>/dev/null; }

if answers 9092; then
    echo "Kafka already answers on 127.0.0.1:9092"
else
    lib="$here/kafka/target/lib"
    [ -d "$lib" ] || mvn -q -B -f "$here/kafka/pom.xml" package
    cat > "$STATE/server.properties" <<PROPS
process.roles=broker,controller
node.id=1
controller.quorum.voters=1@127.0.0.1:9093
listeners=PLAINTEXT://127.0.0.1:9092,CONTROLLER://127.0.0.1:9093
advertised.listeners=PLAINTEXT://127.0.0.1:9092
controller.listener.names=CONTROLLER
inter.broker.listener.name=PLAINTEXT
listener.security.protocol.map=CONTROLLER:PLAINTEXT,PLAINTEXT:PLAINTEXT
log.dirs=$STATE/kafka-data
num.partitions=1
offsets.topic.replication.factor=1
transaction.state.log.replication.factor=1
transaction.state.log.min.isr=1
group.initial.rebalance.delay.ms=0
PROPS
    cat > "$STATE/kafka-log4j.properties" <<PROPS
log4j.rootLogger=INFO, file
log4j.appender.file=org.apache.log4j.FileAppender
log4j.appender.file.File=$STATE/kafka.log
log4j.appender.file.layout=org.apache.log4j.PatternLayout
log4j.appender.file.layout.ConversionPattern=[%d] %p %m (%c)%n
PROPS
    kafka_java=(java -Xmx512m -Dlog4j.configuration="file:$STATE/kafka-log4j.properties" -cp "$lib/*")
    if [ ! -f "$STATE/kafka-data/meta.properties" ]; then
        "${kafka_java[@]}" kafka.tools.StorageTool format -t "$("${kafka_java[@]}" kafka.tools.StorageTool random-uuid 2>/dev/null)" \
            -c "$STATE/server.properties" > "$STATE/kafka-format.log" 2>&1
    fi
    nohup "${kafka_java[@]}" kafka.Kafka "$STATE/server.properties" > "$STATE/kafka.out" 2>&1 &
    echo $! > "$STATE/kafka.pid"
    for _ in $(seq 1 60); do answers 9092 && break; sleep 1; done
    answers 9092 || { echo "Kafka did not start, see $STATE/kafka.out"; exit 1; }
    echo "Kafka started on 127.0.0.1:9092"
fi

if [ -f "$STATE/snmpd.pid" ] && kill -0 "$(cat "$STATE/snmpd.pid")" 2>/dev/null; then
    echo "snmpd already runs"
else
    snmpd -C -c "$here/snmpd.conf" -Lf "$STATE/snmpd.log" -p "$STATE/snmpd.pid" udp:127.0.0.1:161
    echo "snmpd started on udp 127.0.0.1:161"
fi
