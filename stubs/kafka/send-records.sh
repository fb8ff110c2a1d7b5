#!/usr/bin/env bash
# Sends each line of a file of JSON records to a topic of the local broker, with Kafka's console
# producer. Usage: stubs/kafka/send-records.sh <file.jsonl> [topic]   (default topic: cdc-events)
set -euo pipefail
FILE="$(realpath "$1")"
TOPIC="${2:-cdc-events}"
cd "$(dirname "$0")"
[ -d lib ] || mvn -B -q dependency:copy-dependencies -DoutputDirectory=lib
java -cp "lib/*" org.apache.kafka.tools.ConsoleProducer --bootstrap-server localhost:9092 --topic "$TOPIC" < "$FILE"
