# Polls what the sample stream (--stream example/samples/stream.json) copied from example-in to example-out.
for record in system.kafka.pollTopic(connector="local", topic="example-out", groupId="example-output",
                                     options={"auto.offset.reset": "earliest"}, sizeCutoff=3, timeoutMs=15000):
    print "copied by the stream:", record["key"], record["value"], record["headers"]
