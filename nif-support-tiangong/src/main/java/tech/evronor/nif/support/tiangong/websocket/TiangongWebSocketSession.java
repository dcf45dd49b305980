/*
 * Exposes a Netty channel that has finished its handshake as a Spring WebSocketSession. The
 * constructor copies the handshake headers and builds the URI from the channel's URI_KEY attribute
 * and the Host header. sendMessage turns each supported Spring message type into one Netty frame
 * and flushes it, and isOpen follows the channel's activity. close(CloseStatus) records the status
 * before writing a close frame; the frame handler reads that status through getCloseStatus when
 * the channel goes inactive.
 */
package tech.evronor.nif.support.tiangong.websocket;

import io.netty.buffer.Unpooled;
import io.netty.channel.Channel;
import io.netty.channel.ChannelFutureListener;
import io.netty.handler.codec.http.websocketx.BinaryWebSocketFrame;
import io.netty.handler.codec.http.websocketx.CloseWebSocketFrame;
import io.netty.handler.codec.http.websocketx.PingWebSocketFrame;
import io.netty.handler.codec.http.websocketx.PongWebSocketFrame;
import io.netty.handler.codec.http.websocketx.TextWebSocketFrame;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.URI;
import java.security.Principal;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.springframework.http.HttpHeaders;
import org.springframework.web.socket.BinaryMessage;
import org.springframework.web.socket.CloseStatus;
import org.springframework.web.socket.PingMessage;
import org.springframework.web.socket.PongMessage;
import org.springframework.web.socket.TextMessage;
import org.springframework.web.socket.WebSocketExtension;
import org.springframework.web.socket.WebSocketMessage;
import org.springframework.web.socket.WebSocketSession;

/**
 * Spring {@link WebSocketSession} over a Netty channel whose handshake has completed.
 * <p>
 * Messages are written as single, final frames. Attributes are mutable and thread-safe.
 */
public class TiangongWebSocketSession implements WebSocketSession {

    /**
     * The id, the addresses, the open state and all writes come from this channel.
     */
    private final Channel channel;
    private final HttpHeaders handshakeHeaders = new HttpHeaders();
    private final Map<String, Object> attributes = new ConcurrentHashMap<>();
    private final URI uri;
    /**
     * The limits are only stored here for handlers to read; sendMessage does not check message
     * sizes against them. Both default to 65536 bytes.
     */
    private volatile int textMessageSizeLimit = 65536;
    private volatile int binaryMessageSizeLimit = 65536;
    /** The status this side closed with, reported to the handler when the channel goes down. */
    private volatile CloseStatus closeStatus;

    /**
     * @param channel          the upgraded channel (its {@code URI_KEY} attribute holds the handshake URI)
     * @param handshakeHeaders the headers of the handshake request
     */
    public TiangongWebSocketSession(Channel channel, Map<String, List<String>> handshakeHeaders) {
        this.channel = channel;
        // addAll keeps every value of a header that has several.
        handshakeHeaders.forEach(this.handshakeHeaders::addAll);
        String path = channel.attr(WebSocketUpgradeHandler.URI_KEY).get();
        String host = this.handshakeHeaders.getFirst(HttpHeaders.HOST);
        this.uri = path == null ? null : URI.create(host != null ? "ws://" + host + path : path);
    }

    @Override
    public String getId() {
        // The long text form of the Netty channel id, fixed for the life of the channel.
        return channel.id().asLongText();
    }

    @Override
    public URI getUri() {
        return uri;
    }

    @Override
    public HttpHeaders getHandshakeHeaders() {
        return handshakeHeaders;
    }

    @Override
    public Map<String, Object> getAttributes() {
        return attributes;
    }

    @Override
    public Principal getPrincipal() {
        return null;
    }

    @Override
    public InetSocketAddress getLocalAddress() {
        // The cast requires an IP socket channel.
        return (InetSocketAddress) channel.localAddress();
    }

    @Override
    public InetSocketAddress getRemoteAddress() {
        return (InetSocketAddress) channel.remoteAddress();
    }

    @Override
    public String getAcceptedProtocol() {
        // The handshake offers no subprotocols
        return null;
    }

    @Override
    public void setTextMessageSizeLimit(int messageSizeLimit) {
        this.textMessageSizeLimit = messageSizeLimit;
    }

    @Override
    public int getTextMessageSizeLimit() {
        return textMessageSizeLimit;
    }

    @Override
    public void setBinaryMessageSizeLimit(int messageSizeLimit) {
        this.binaryMessageSizeLimit = messageSizeLimit;
    }

    @Override
    public int getBinaryMessageSizeLimit() {
        return binaryMessageSizeLimit;
    }

    @Override
    public List<WebSocketExtension> getExtensions() {
        // Extensions are disabled in the handshake
        return Collections.emptyList();
    }

    @Override
    public void sendMessage(WebSocketMessage<?> message) throws IOException {
        // A write to an inactive channel fails with IOException here rather than being dropped.
        if (!isOpen()) {
            throw new IOException("WebSocket session is closed: " + getId());
        }
        if (message instanceof TextMessage text) {
            // Each message becomes exactly one frame; fragmented sending is not supported.
            channel.writeAndFlush(new TextWebSocketFrame(text.getPayload()));
        } else if (message instanceof BinaryMessage binary) {
            // copiedBuffer copies the payload into a new Netty buffer, so later changes to the
            // message's ByteBuffer do not reach the frame.
            channel.writeAndFlush(new BinaryWebSocketFrame(Unpooled.copiedBuffer(binary.getPayload())));
        } else if (message instanceof PingMessage ping) {
            channel.writeAndFlush(new PingWebSocketFrame(Unpooled.copiedBuffer(ping.getPayload())));
        } else if (message instanceof PongMessage pong) {
            channel.writeAndFlush(new PongWebSocketFrame(Unpooled.copiedBuffer(pong.getPayload())));
        } else {
            // Any other WebSocketMessage type is rejected.
            throw new IllegalArgumentException("Unexpected WebSocket message type: " + message);
        }
    }

    @Override
    public boolean isOpen() {
        // This stays true after close() until the close listener has actually closed the channel.
        return channel.isActive();
    }

    /**
     * @return the status given to {@link #close(CloseStatus)}, or null when this side never closed
     */
    CloseStatus getCloseStatus() {
        // Package-private; WebSocketFrameHandler reads it to report a close that this side
        // started.
        return closeStatus;
    }

    @Override
    public void close() throws IOException {
        // CloseStatus.NORMAL is code 1000.
        close(CloseStatus.NORMAL);
    }

    @Override
    public void close(CloseStatus status) throws IOException {
        // The status is stored before the write, so it is already set when channelInactive reads
        // it after the channel closes.
        this.closeStatus = status;
        // The connection is closed once the close frame has been written.
        channel.writeAndFlush(new CloseWebSocketFrame(status.getCode(), status.getReason()))
                .addListener(ChannelFutureListener.CLOSE);
    }
}
