package tech.evronor.nif.support.tiangong.security;

import io.netty.channel.ChannelHandler;
import io.netty.channel.ChannelHandlerContext;
import io.netty.channel.ChannelInboundHandlerAdapter;
import io.netty.handler.codec.http.HttpRequest;
import io.netty.handler.codec.http2.Http2HeadersFrame;

import java.net.InetSocketAddress;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import tech.evronor.nif.support.tiangong.autoconfigure.TiangongProperties;

/**
 * 慢速攻击和CC攻击防护处理器
 */
@ChannelHandler.Sharable
public class SlowAttackProtectionHandler extends ChannelInboundHandlerAdapter {

    private static final Logger log = LoggerFactory.getLogger(SlowAttackProtectionHandler.class);

    private final TiangongProperties.Security config;
    /**
     * Trackers are keyed by client IP. One instance serves every connection, so all connections
     * from one IP share one counter.
     */
    private final ConcurrentHashMap<String, RequestTracker> requestTrackers = new ConcurrentHashMap<>();

    public SlowAttackProtectionHandler(TiangongProperties.Security config) {
        this.config = config;
    }

    @Override
    public void channelRead(ChannelHandlerContext ctx, Object msg) throws Exception {
        // An HTTP/2 request is a stream's headers frame with a :method (trailers have none)
        if (msg instanceof HttpRequest
                || msg instanceof Http2HeadersFrame headers && headers.headers().method() != null) {
            String clientIp = getClientIp(ctx);

            // CC攻击检测：每个请求都计入其 IP 的窗口
            if (config.isCcProtection() && !checkCcLimit(clientIp)) {
                log.warn("CC attack detected from IP: {}, closing connection", clientIp);
                ctx.close();
                return;
            }
        }

        super.channelRead(ctx, msg);
    }

    private boolean checkCcLimit(String clientIp) {
        RequestTracker tracker = requestTrackers.computeIfAbsent(clientIp, k -> new RequestTracker());
        return tracker.isWithinLimit(config.getCcMaxRequestsPerSecond(), config.getCcWindowSeconds());
    }

    private String getClientIp(ChannelHandlerContext ctx) {
        try {
            InetSocketAddress addr = (InetSocketAddress) ctx.channel().remoteAddress();
            return addr != null ? addr.getAddress().getHostAddress() : "unknown";
        } catch (Exception e) {
            return "unknown";
        }
    }

    /**
     * 请求追踪器
     */
    private static class RequestTracker {
        private final AtomicInteger requestCount = new AtomicInteger(0);
        /**
         * This is the start of the current window in ms. It is volatile so a reset by one thread
         * is seen by the others.
         */
        private volatile long windowStart = System.currentTimeMillis();

        boolean isWithinLimit(int maxPerSecond, int windowSeconds) {
            long now = System.currentTimeMillis();
            // The long multiply avoids int overflow. For example, windowSeconds 5 gives 5000 ms.
            long windowMs = windowSeconds * 1000L;

            // The test is strict, so a 5000 ms window resets only after more than 5000 ms. The
            // recheck under the lock lets only one thread reset.
            if (now - windowStart > windowMs) {
                synchronized (this) {
                    if (now - windowStart > windowMs) {
                        windowStart = now;
                        requestCount.set(0);
                    }
                }
            }

            // The request is counted first, so the request that brings the count to maxPerSecond
            // still passes and the next one in the window does not.
            return requestCount.incrementAndGet() <= maxPerSecond;
        }
    }
}
