/*
 * Runs an in-process moquette broker on the TLS port only, requiring client certificates and the
 * configured user and password, with persistence off. start must run first: it starts the server
 * and then publishes the licence as a retained message. The authoriser refuses client writes to
 * any topic starting with "$" but allows every read. Recorder keeps the list of connected client
 * IDs and stores each payload whose topic matches PUB under its MAC segment, which published(mac)
 * hands back as a copy.
 */
package stubs.server;

import io.moquette.broker.Server;
import io.moquette.broker.config.MemoryConfig;
import io.moquette.broker.security.IAuthorizatorPolicy;
import io.moquette.broker.subscriptions.Topic;
import io.moquette.interception.AbstractInterceptHandler;
import io.moquette.interception.messages.InterceptConnectMessage;
import io.moquette.interception.messages.InterceptConnectionLostMessage;
import io.moquette.interception.messages.InterceptDisconnectMessage;
import io.moquette.interception.messages.InterceptPublishMessage;
import io.moquette.interception.messages.InterceptSubscribeMessage;
import io.netty.buffer.Unpooled;
import io.netty.handler.codec.mqtt.MqttMessageBuilders;
import io.netty.handler.codec.mqtt.MqttQoS;
import io.netty.handler.ssl.ClientAuth;
import io.netty.handler.ssl.SslContextBuilder;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Stands in for the management server's MQTT broker (ssl://&lt;commuip&gt;:1883): moquette over TLS
 * with client certificates (stubs/server/tls), the user and password MQTTManager sends, and a
 * retained {@code $SYS/license} that always refuses (it has no product 1). It records what the
 * player publishes on /0102/0001/shinemds/&lt;MAC&gt;/pub and /0002/0001/… (the disk report).
 */
class StandInBroker {

    /** The licence message: no product_id 1, so MQTTManager takes the refusal path. */
    static final String LICENCE = "{\"id\":1,\"customer_id\":1,\"create_time\":\"2020-01-01 00:00:00\","
            + "\"product\":[{\"product_id\":2,\"expired_date\":\"2099-12-31T00:00:00.000Z\"}]}";
    private static final Pattern PUB = Pattern.compile("/\\d{4}/\\d{4}/shinemds/([^/]+)/pub");

    private final ServerStandIn s;
    private final Server server = new Server();
    private final Map<String, List<String>> published = new ConcurrentHashMap<>();
    private final List<String> clients = new CopyOnWriteArrayList<>();

    StandInBroker(ServerStandIn s) {
        this.s = s;
    }

    void start() throws IOException {
        Properties p = new Properties();
        p.setProperty("host", ServerStandIn.HOST);
        p.setProperty("port", "disabled");
        p.setProperty("ssl_port", String.valueOf(s.mqttPort));
        p.setProperty("need_client_auth", "true");
        p.setProperty("allow_anonymous", "false");
        p.setProperty("persistence_enabled", "false");
        p.setProperty("telemetry_enabled", "false");
        server.startServer(new MemoryConfig(p), Collections.singletonList(new Recorder()), () -> {
            try {
                return SslContextBuilder.forServer(new File(s.tls, "server.crt"), new File(s.tls, "server.key"))
                        .trustManager(new File(s.tls, "ca.crt")).clientAuth(ClientAuth.REQUIRE).build();
            } catch (Exception e) {
                throw new IllegalStateException(e);
            }
        }, (clientId, user, password) -> s.mqttUser.equals(user) && password != null
                && s.mqttPassword.equals(new String(password, StandardCharsets.UTF_8)), new IAuthorizatorPolicy() {
            // No client may publish on $SYS (so none can send a licence that passes).
            @Override
            public boolean canWrite(Topic topic, String user, String client) {
                return !topic.toString().startsWith("$");
            }

            @Override
            public boolean canRead(Topic topic, String user, String client) {
                return true;
            }
        });
        publish("$SYS/license", LICENCE, true);
    }

    void stop() {
        server.stopServer();
    }

    void publish(String topic, String payload) {
        publish(topic, payload, false);
    }

    private void publish(String topic, String payload, boolean retained) {
        ServerStandIn.log("MQTT publish " + topic + " " + payload);
        server.internalPublish(MqttMessageBuilders.publish().topicName(topic).retained(retained)
                .qos(MqttQoS.AT_LEAST_ONCE).payload(Unpooled.copiedBuffer(payload, StandardCharsets.UTF_8)).build(),
                "stand-in");
    }

    List<String> published(String mac) {
        List<String> l = published.get(mac);
        return l == null ? new ArrayList<>() : new ArrayList<>(l);
    }

    List<String> clients() {
        return new ArrayList<>(clients);
    }

    private class Recorder extends AbstractInterceptHandler {
        @Override
        public String getID() {
            return "stand-in";
        }

        @Override
        public void onSessionLoopError(Throwable error) {
            ServerStandIn.log("MQTT error " + error);
        }

        @Override
        public void onConnect(InterceptConnectMessage msg) {
            clients.add(msg.getClientID());
            ServerStandIn.log("MQTT connect " + msg.getClientID() + " user " + msg.getUsername());
        }

        @Override
        public void onDisconnect(InterceptDisconnectMessage msg) {
            clients.remove(msg.getClientID());
            ServerStandIn.log("MQTT disconnect " + msg.getClientID());
        }

        @Override
        public void onConnectionLost(InterceptConnectionLostMessage msg) {
            clients.remove(msg.getClientID());
            ServerStandIn.log("MQTT connection lost " + msg.getClientID());
        }

        @Override
        public void onSubscribe(InterceptSubscribeMessage msg) {
            ServerStandIn.log("MQTT subscribe " + msg.getClientID() + " " + msg.getTopicFilter());
        }

        @Override
        public void onPublish(InterceptPublishMessage msg) {
            String payload = msg.getPayload().toString(StandardCharsets.UTF_8);
            msg.getPayload().release();
            ServerStandIn.log("MQTT from " + msg.getClientID() + " " + msg.getTopicName() + " " + payload);
            Matcher m = PUB.matcher(msg.getTopicName());
            if (m.matches()) {
                published.computeIfAbsent(m.group(1), k -> new CopyOnWriteArrayList<>()).add(payload);
            }
        }
    }
}
