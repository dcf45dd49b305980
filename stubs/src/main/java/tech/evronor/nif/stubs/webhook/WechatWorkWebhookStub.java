/*
 * A STAND-IN for the WeChat Work (企业微信) group robot webhook, an outside server. It is not part of the
 * framework and is never shipped: it exists so that the example application and the end-to-end tests have a
 * webhook for WechatWorkRobotExceptionEventListener to post its exception alerts to. On 127.0.0.1 it takes
 *
 *   POST /cgi-bin/webhook/send?key=...   {"msgtype":"markdown","markdown":{"content":"..."}}
 *
 * (any path is accepted), prints and records the markdown content, and answers as the robot API does:
 * {"errcode":0,"errmsg":"ok"}; a body without markdown content gets a non-zero errcode.
 * Start: `java ... tech.evronor.nif.stubs.webhook.WechatWorkWebhookStub [port]` (or -Dwebhook.port, default 9100);
 * in tests: WechatWorkWebhookStub.start(0), then webhookUrl() and poll(...).
 */
package tech.evronor.nif.stubs.webhook;

import com.nimbusds.jose.util.JSONObjectUtils;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

public final class WechatWorkWebhookStub {

    private final HttpServer server;
    private final BlockingQueue<String> received = new LinkedBlockingQueue<>();
    private final List<String> all = new ArrayList<>();

    private WechatWorkWebhookStub(int port) throws IOException {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/", this::handle);
        server.start();
    }

    /** Starts the stand-in on 127.0.0.1:port (0 = a free port). */
    public static WechatWorkWebhookStub start(int port) {
        try {
            return new WechatWorkWebhookStub(port);
        } catch (IOException e) {
            throw new IllegalStateException("webhook stand-in failed to start", e);
        }
    }

    public int port() {
        return server.getAddress().getPort();
    }

    /** The URL to configure as the robot webhook. */
    public String webhookUrl() {
        return "http://127.0.0.1:" + port() + "/cgi-bin/webhook/send?key=stub";
    }

    /** Takes the next markdown content received, waiting up to the timeout; null when none arrived. */
    public String poll(Duration timeout) throws InterruptedException {
        return received.poll(timeout.toMillis(), TimeUnit.MILLISECONDS);
    }

    /** Every markdown content received so far. */
    public synchronized List<String> contents() {
        return List.copyOf(all);
    }

    public void stop() {
        server.stop(0);
    }

    private void handle(HttpExchange exchange) throws IOException {
        String answer;
        try {
            String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
            Map<String, Object> message = JSONObjectUtils.parse(body);
            Map<String, Object> markdown = JSONObjectUtils.getJSONObject(message, "markdown");
            String content = markdown == null ? null : JSONObjectUtils.getString(markdown, "content");
            if (!"POST".equals(exchange.getRequestMethod()) || !"markdown".equals(message.get("msgtype"))
                    || content == null || content.isEmpty()) {
                answer = "{\"errcode\":40008,\"errmsg\":\"invalid message type\"}";
            } else {
                System.out.printf("webhook stand-in received markdown:%n%s%n", content);
                synchronized (this) {
                    all.add(content);
                }
                received.add(content);
                answer = "{\"errcode\":0,\"errmsg\":\"ok\"}";
            }
        } catch (Exception e) {
            answer = "{\"errcode\":40008,\"errmsg\":\"invalid message type\"}";
        }
        byte[] bytes = answer.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json; charset=UTF-8");
        exchange.sendResponseHeaders(200, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    public static void main(String[] args) throws InterruptedException {
        int port = Integer.parseInt(args.length > 0 ? args[0] : System.getProperty("webhook.port", "9100"));
        WechatWorkWebhookStub stub = start(port);
        System.out.printf("WeChat Work robot webhook stand-in: %s%n", stub.webhookUrl());
        Thread.currentThread().join();
    }
}
