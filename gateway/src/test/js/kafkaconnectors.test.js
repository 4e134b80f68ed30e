// Renders the web UI's KafkaConnectors form with React, loaded through System.register as the web UI loads it.
const { test } = require("node:test");
const assert = require("node:assert");
const fs = require("node:fs");
const path = require("node:path");
const React = require("react");
const TestRenderer = require("react-test-renderer");

global.IS_REACT_ACT_ENVIRONMENT = true;

function load() {
    const exported = {};
    const System = {
        register(deps, declare) {
            const { setters, execute } = declare((name, value) => { exported[name] = value; });
            deps.forEach((dep, i) => setters[i](require(dep)));
            execute();
        },
    };
    const file = path.join(__dirname, "../../main/resources/mounted/js/web-ui/kafkaconnectors.js");
    new Function("System", fs.readFileSync(file, "utf8"))(System);
    return exported;
}

test("the form shows every setting and hands back each edit", { timeout: 10_000 }, () => {
    const { KafkaConnectors } = load();
    const secret = (value) => ({ type: "Embedded", value });
    const settings = {
        bootstrapServers: ["a:9092", "b:9092"], saslMechanism: "PLAIN", securityProtocol: "SASL_SSL",
        username: "user", password: secret("pw"),
        ssl: { protocol: "TLSv1.3", keyPassword: secret("kp"), keystore: { type: "PKCS12", password: secret("ksp"), key: secret("ksk") }, truststore: { password: secret("tsp") } },
        props: { client: "a=1", consumer: "b=2", producer: "c=3" },
    };
    let handedBack;
    let renderer;
    TestRenderer.act(() => {
        renderer = TestRenderer.create(React.createElement(KafkaConnectors, { settings, onChange: (s) => { handedBack = s; } }));
    });
    const input = (name) => renderer.root.find((node) => node.props.name === name);
    const names = ["bootstrapServers", "saslMechanism", "securityProtocol", "username", "password", "ssl.protocol", "ssl.keyPassword",
        "ssl.keystore.type", "ssl.keystore.password", "ssl.keystore.key", "ssl.truststore.password", "props.client", "props.consumer", "props.producer"];
    assert.deepStrictEqual(names.map((name) => input(name).props.value),
        ["a:9092,b:9092", "PLAIN", "SASL_SSL", "user", "pw", "TLSv1.3", "kp", "PKCS12", "ksp", "ksk", "tsp", "a=1", "b=2", "c=3"]);

    TestRenderer.act(() => input("ssl.keystore.password").props.onChange({ target: { value: "new" } }));
    TestRenderer.act(() => input("bootstrapServers").props.onChange({ target: { value: " c:1, d:2" } }));
    assert.deepStrictEqual(handedBack, {
        ...settings, bootstrapServers: ["c:1", "d:2"],
        ssl: { ...settings.ssl, keystore: { ...settings.ssl.keystore, password: secret("new") } },
    });
    assert.strictEqual(input("ssl.keystore.password").props.value, "new");
});
