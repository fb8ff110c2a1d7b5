#!/usr/bin/env bash
# Starts a local single-node Kafka broker (KRaft) on localhost:9092 from the Kafka jars that Maven
# fetches, and creates the topic. Usage: stubs/kafka/start-kafka.sh [topic]   (default topic: cdc-events)
# The broker runs in the foreground; stop it with Ctrl-C. Its data lives in stubs/kafka/data.
set -euo pipefail
cd "$(dirname "$0")"
TOPIC="${1:-cdc-events}"
[ -d lib ] || mvn -B -q dependency:copy-dependencies -DoutputDirectory=lib
CP="lib/*"
mkdir -p data
cat > data/server.properties <<PROPS
process.roles=broker,controller
node.id=1
controller.quorum.bootstrap.servers=localhost:9093
listeners=PLAINTEXT://localhost:9092,CONTROLLER://localhost:9093
advertised.listeners=PLAINTEXT://localhost:9092
controller.listener.names=CONTROLLER
listener.security.protocol.map=CONTROLLER:PLAINTEXT,PLAINTEXT:PLAINTEXT
log.dirs=$PWD/data/logs
offsets.topic.replication.factor=1
transaction.state.log.replication.factor=1
transaction.state.log.min.isr=1
group.initial.rebalance.delay.ms=0
PROPS
if [ ! -f data/logs/meta.properties ]; then
  java -cp "$CP" kafka.tools.StorageTool format --standalone -t "$(java -cp "$CP" kafka.tools.StorageTool random-uuid)" -c data/server.properties
fi
java -cp "$CP" kafka.Kafka data/server.properties &
BROKER=$!
trap 'kill $BROKER' INT TERM
for i in $(seq 1 60); do
  java -cp "$CP" org.apache.kafka.tools.TopicCommand --bootstrap-server localhost:9092 --create --if-not-exists \
    --topic "$TOPIC" --partitions 1 --replication-factor 1 2>/dev/null && break
  sleep 1
done
echo "Kafka is up on localhost:9092 with topic $TOPIC"
wait $BROKER
