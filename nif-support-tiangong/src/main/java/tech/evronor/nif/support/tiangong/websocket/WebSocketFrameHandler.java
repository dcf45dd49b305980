package tech.evronor.nif.support.tiangong.websocket;

import io.netty.buffer.ByteBufUtil;
import io.netty.channel.ChannelFutureListener;
import io.netty.channel.ChannelHandlerContext;
import io.netty.channel.SimpleChannelInboundHandler;
import io.netty.handler.codec.http.websocketx.BinaryWebSocketFrame;
import io.netty.handler.codec.http.websocketx.CloseWebSocketFrame;
import io.netty.handler.codec.http.websocketx.PingWebSocketFrame;
import io.netty.handler.codec.http.websocketx.PongWebSocketFrame;
import io.netty.handler.codec.http.websocketx.TextWebSocketFrame;
import io.netty.handler.codec.http.websocketx.WebSocketFrame;

import java.io.IOException;
import java.net.URI;
import java.nio.ByteBuffer;
import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.atomic.AtomicBoolean;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.web.socket.BinaryMessage;
import org.springframework.web.socket.CloseStatus;
import org.springframework.web.socket.PongMessage;
import org.springframework.web.socket.TextMessage;
import org.springframework.web.socket.WebSocketHandler;

import tech.evronor.nif.support.tiangong.connector.WorkerExecutor;

/**
 * WebSocket frame handler, inserted by {@link WebSocketUpgradeHandler} once the handshake is done
 * (one instance per connection).
 * <p>
 * Text, binary and pong frames go to {@link WebSocketHandler#handleMessage}; pings are answered
 * with a pong; a close frame is echoed and reported through
 * {@link WebSocketHandler#afterConnectionClosed}, exactly once per connection; pipeline errors
 * go to {@link WebSocketHandler#handleTransportError}. With a worker pool the callbacks run there,
 * one at a time and in arrival order.
 */
public class WebSocketFrameHandler extends SimpleChannelInboundHandler<WebSocketFrame> {

    private static final Logger log = LoggerFactory.getLogger(WebSocketFrameHandler.class);

    private final WebSocketHandlerRegistry registry;
    private final WorkerExecutor workerExecutor;
    private final Queue<Runnable> pending = new ConcurrentLinkedQueue<>();
    private final AtomicBoolean running = new AtomicBoolean();
    private final AtomicBoolean closeReported = new AtomicBoolean();

    /**
     * @param registry       handler registry, looked up by the handshake path
     * @param workerExecutor worker thread pool (optional)
     */
    public WebSocketFrameHandler(WebSocketHandlerRegistry registry, WorkerExecutor workerExecutor) {
        this.registry = registry;
        this.workerExecutor = workerExecutor;
    }

    @Override
    protected void channelRead0(ChannelHandlerContext ctx, WebSocketFrame frame) {
        // Payloads are copied here, since the frame is released when this method returns.
        if (frame instanceof TextWebSocketFrame text) {
            TextMessage message = new TextMessage(text.text(), text.isFinalFragment());
            deliver(ctx, (handler, session) -> handler.handleMessage(session, message));
        } else if (frame instanceof BinaryWebSocketFrame) {
            BinaryMessage message = new BinaryMessage(ByteBufUtil.getBytes(frame.content()), frame.isFinalFragment());
            deliver(ctx, (handler, session) -> handler.handleMessage(session, message));
        } else if (frame instanceof PingWebSocketFrame) {
            ctx.writeAndFlush(new PongWebSocketFrame(frame.content().retain()));
        } else if (frame instanceof PongWebSocketFrame) {
            PongMessage message = new PongMessage(ByteBuffer.wrap(ByteBufUtil.getBytes(frame.content())));
            deliver(ctx, (handler, session) -> handler.handleMessage(session, message));
        } else if (frame instanceof CloseWebSocketFrame close) {
            int code = close.statusCode();
            CloseStatus status = code >= 1000 && code < 5000
                    ? new CloseStatus(code, close.reasonText()) : CloseStatus.NO_STATUS_CODE;
            // Echo the close frame, then close the connection
            ctx.writeAndFlush(close.retainedDuplicate()).addListener(ChannelFutureListener.CLOSE);
            reportClose(ctx, status);
        } else {
            log.debug("Unsupported WebSocket frame ignored: {}", frame.getClass().getSimpleName());
        }
    }

    @Override
    public void channelInactive(ChannelHandlerContext ctx) throws Exception {
        // No close frame came from the peer: report the status this side closed with, if any
        TiangongWebSocketSession session = ctx.channel().attr(WebSocketUpgradeHandler.SESSION_KEY).get();
        CloseStatus status = session != null ? session.getCloseStatus() : null;
        reportClose(ctx, status != null ? status : CloseStatus.NO_CLOSE_FRAME);
        super.channelInactive(ctx);
    }

    @Override
    public void exceptionCaught(ChannelHandlerContext ctx, Throwable cause) {
        log.warn("WebSocket transport error on {}", ctx.channel(), cause);
        deliver(ctx, (handler, session) -> handler.handleTransportError(session, cause));
        TiangongWebSocketSession session = ctx.channel().attr(WebSocketUpgradeHandler.SESSION_KEY).get();
        if (session == null) {
            ctx.close();
            return;
        }
        try {
            session.close(CloseStatus.SERVER_ERROR);
        } catch (IOException e) {
            ctx.close();
        }
    }

    private void reportClose(ChannelHandlerContext ctx, CloseStatus status) {
        if (closeReported.compareAndSet(false, true)) {
            deliver(ctx, (handler, session) -> handler.afterConnectionClosed(session, status));
        }
    }

    /**
     * Runs a handler callback, on the worker pool when one is set. A callback that throws closes
     * the session with SERVER_ERROR.
     */
    private void deliver(ChannelHandlerContext ctx, Callback callback) {
        TiangongWebSocketSession session = ctx.channel().attr(WebSocketUpgradeHandler.SESSION_KEY).get();
        WebSocketEndpoint endpoint = registry.getEndpoint(parsePath(ctx.channel().attr(WebSocketUpgradeHandler.URI_KEY).get()));
        if (session == null || endpoint == null) {
            log.warn("No WebSocket session or endpoint on {}, frame dropped", ctx.channel());
            return;
        }
        Runnable task = () -> {
            try {
                callback.call(endpoint.getHandler(), session);
            } catch (Exception e) {
                log.error("Error in WebSocket handler for {}", session.getUri(), e);
                try {
                    session.close(CloseStatus.SERVER_ERROR);
                } catch (IOException ignored) {
                    // The channel is closed by the close listener anyway
                }
            }
        };
        if (workerExecutor == null) {
            task.run();
            return;
        }
        enqueue(task);
    }

    /**
     * Queues a task on the worker pool behind the earlier ones. The upgrade handler queues
     * afterConnectionEstablished here before any frame is read, so it runs first.
     */
    void enqueue(Runnable task) {
        pending.add(task);
        schedule();
    }

    private void schedule() {
        if (pending.isEmpty() || !running.compareAndSet(false, true)) {
            return;
        }
        if (!workerExecutor.tryExecute(this::runPending)) {
            running.set(false);
            pending.clear();
            log.warn("WebSocket callbacks rejected by worker pool");
        }
    }

    private void runPending() {
        Runnable task;
        while ((task = pending.poll()) != null) {
            task.run();
        }
        running.set(false);
        // Picks up a task queued between the last poll and the reset
        schedule();
    }

    private static String parsePath(String uri) {
        if (uri == null) {
            return "";
        }
        try {
            String path = new URI(uri).getRawPath();
            return path != null ? path : uri;
        } catch (Exception e) {
            return uri;
        }
    }

    @FunctionalInterface
    private interface Callback {
        void call(WebSocketHandler handler, TiangongWebSocketSession session) throws Exception;
    }
}
