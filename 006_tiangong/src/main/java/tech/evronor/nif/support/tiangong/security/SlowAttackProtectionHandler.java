package tech.evronor.nif.support.tiangong.security;

import io.netty.channel.ChannelHandlerContext;
import io.netty.channel.ChannelInboundHandlerAdapter;
import io.netty.handler.codec.http.HttpRequest;

import java.net.InetSocketAddress;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import tech.evronor.nif.support.tiangong.autoconfigure.TiangongProperties;

/**
 * 慢速攻击和CC攻击防护处理器
 */
public class SlowAttackProtectionHandler extends ChannelInboundHandlerAdapter {

    private static final Logger log = LoggerFactory.getLogger(SlowAttackProtectionHandler.class);

    private final TiangongProperties.Security config;
    /**
     * Trackers are keyed by client IP, so every connection from one IP through this handler shares
     * one counter.
     */
    private final ConcurrentHashMap<String, RequestTracker> requestTrackers = new ConcurrentHashMap<>();

    public SlowAttackProtectionHandler(TiangongProperties.Security config) {
        this.config = config;
    }

    @Override
    public void channelRead(ChannelHandlerContext ctx, Object msg) throws Exception {
        if (msg instanceof HttpRequest) {
            String clientIp = getClientIp(ctx);

            // CC攻击检测
            if (config.isCcProtection() && !checkCcLimit(clientIp)) {
                log.warn("CC attack detected from IP: {}, closing connection", clientIp);
                ctx.close();
                return;
            }

            // 记录请求
            if (config.isSlowAttackProtection()) {
                // Requests are counted only when slow attack protection is on, and the CC check
                // reads this same counter.
                requestTrackers.computeIfAbsent(clientIp, k -> new RequestTracker()).recordRequestStart();
            }
        }

        super.channelRead(ctx, msg);
    }

    @Override
    public void channelReadComplete(ChannelHandlerContext ctx) throws Exception {
        String clientIp = getClientIp(ctx);
        // This uses get rather than computeIfAbsent, so a read batch never creates a tracker.
        RequestTracker tracker = requestTrackers.get(clientIp);
        if (tracker != null) {
            tracker.recordRequestEnd();
        }
        super.channelReadComplete(ctx);
    }

    @Override
    public void channelInactive(ChannelHandlerContext ctx) throws Exception {
        String clientIp = getClientIp(ctx);
        // This drops the tracker for the whole IP, including counts from its other open
        // connections.
        requestTrackers.remove(clientIp);
        super.channelInactive(ctx);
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

        void recordRequestStart() {
            requestCount.incrementAndGet();
        }

        void recordRequestEnd() {
            requestCount.decrementAndGet();
        }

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

            // A count equal to maxPerSecond still passes.
            return requestCount.get() <= maxPerSecond;
        }
    }
}
