// The Kafka connector settings form of the gateway web UI: a SystemJS module, no build step.
// KafkaConnectors shows every KafkaConnectorSettings field of `props.settings` and hands the edited settings
// back through `props.onChange`.
System.register(["react"], function (_export) {
    var React;

    var SASL_MECHANISMS = ["GSSAPI", "PLAIN", "SCRAM-SHA-256"];
    var SECURITY_PROTOCOLS = ["PLAINTEXT", "SSL", "SASL_PLAINTEXT", "SASL_SSL"];

    function get(settings, path) {
        return path.split(".").reduce(function (value, key) { return value == null ? undefined : value[key]; }, settings);
    }

    function set(settings, path, value) {
        var keys = path.split(".");
        var copy = Object.assign({}, settings);
        var head = keys[0];
        copy[head] = keys.length === 1 ? value : set(settings[head] || {}, keys.slice(1).join("."), value);
        return copy;
    }

    function KafkaConnectors(props) {
        var state = React.useState(props.settings || {});
        var settings = state[0];

        function update(path, value) {
            var next = set(settings, path, value);
            state[1](next);
            if (props.onChange) props.onChange(next);
        }

        function field(label, path, input) {
            return React.createElement("label", { key: path, style: { display: "block", margin: "6px 0" } },
                React.createElement("div", null, label), input);
        }

        function text(label, path, type) {
            return field(label, path, React.createElement("input", {
                name: path, type: type || "text", value: get(settings, path) || "",
                onChange: function (e) { update(path, e.target.value); }
            }));
        }

        function secret(label, path) {
            return field(label, path, React.createElement("input", {
                name: path, type: "password", value: (get(settings, path) || {}).value || "",
                onChange: function (e) { update(path, e.target.value ? { type: "Embedded", value: e.target.value } : null); }
            }));
        }

        function choice(label, path, options, fallback) {
            return field(label, path, React.createElement("select", {
                name: path, value: get(settings, path) || fallback,
                onChange: function (e) { update(path, e.target.value); }
            }, options.map(function (o) { return React.createElement("option", { key: o, value: o }, o); })));
        }

        function lines(label, path) {
            return field(label, path, React.createElement("textarea", {
                name: path, rows: 3, value: get(settings, path) || "",
                onChange: function (e) { update(path, e.target.value); }
            }));
        }

        return React.createElement("form", { className: "kafka-connectors", onSubmit: function (e) { e.preventDefault(); } },
            field("Bootstrap Servers", "bootstrapServers", React.createElement("input", {
                name: "bootstrapServers", value: (settings.bootstrapServers || []).join(","),
                onChange: function (e) {
                    update("bootstrapServers", e.target.value.split(",").map(function (s) { return s.trim(); }).filter(Boolean));
                }
            })),
            choice("SASL Mechanism", "saslMechanism", SASL_MECHANISMS, "GSSAPI"),
            choice("Security Protocol", "securityProtocol", SECURITY_PROTOCOLS, "PLAINTEXT"),
            text("Username", "username"),
            secret("Password", "password"),
            text("SSL Protocol", "ssl.protocol"),
            secret("SSL Key Password", "ssl.keyPassword"),
            text("Keystore Type", "ssl.keystore.type"),
            secret("Keystore Password", "ssl.keystore.password"),
            secret("Keystore Key", "ssl.keystore.key"),
            secret("Truststore Password", "ssl.truststore.password"),
            lines("Client Properties", "props.client"),
            lines("Consumer Properties", "props.consumer"),
            lines("Producer Properties", "props.producer")
        );
    }

    return {
        setters: [function (module) { React = module.default || module; }],
        execute: function () { _export("KafkaConnectors", KafkaConnectors); }
    };
});
