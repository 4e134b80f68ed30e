# Sends a few records, lists what the connector sees, and polls the records back.
kafka = system.kafka
for i in range(3):
    meta = kafka.sendRecord(connector="local", topic="example-in", key="key-%d" % i, value="value %d" % i,
                            timestamp=1700000000000 + i, headerKeys=["sender"], headerValues=["example"])
    print "sent:", meta

print "topics:", sorted(kafka.listTopics(connector="local"))
print "partitions of example-in:", list(kafka.listTopicPartitions(connector="local", topic="example-in", groupId="example-script"))
for info in kafka.listConnectorInfo():
    print "connector:", info["name"], "-", info["description"], info["status"]

for record in kafka.pollTopic(connector="local", topic="example-in", groupId="example-script",
                              options={"auto.offset.reset": "earliest"}, sizeCutoff=3, timeoutMs=10000):
    print "polled from topic:", record["key"], record["value"], record["headers"]
for record in kafka.pollPartition(connector="local", topic="example-in", partition=0, offset=1, sizeCutoff=2, timeoutMs=10000):
    print "polled from partition 0 at offset %d:" % record["offset"], record["value"]
for record in kafka.seekLatest(connector="local", topic="example-in", partition=0, recordCount=1):
    print "latest:", record["key"], record["value"]
