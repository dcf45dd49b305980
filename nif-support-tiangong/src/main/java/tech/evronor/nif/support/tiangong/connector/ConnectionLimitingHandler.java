/*
 * Limits concurrent accepted connections across every instance of this handler. When a channel
 * becomes active, its handler increments a process-wide atomic counter. If that passes the cap,
 * the handler undoes the increment and closes the channel; otherwise it records that it was
 * counted and passes the event on. On inactivity, only a counted handler decrements, so a rejected
 * channel never lowers the count.
 */
package tech.evronor.nif.support.tiangong.connector;

import io.netty.channel.ChannelHandlerContext;
import io.netty.channel.ChannelInboundHandlerAdapter;

import java.util.concurrent.atomic.AtomicInteger;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 连接数限制处理器。
 *
 * <p>每个连接一个实例，计数器为静态共享：活跃连接超过上限时立即关闭新连接，
 * 被接受的连接断开时计数减一。
 */
public class ConnectionLimitingHandler extends ChannelInboundHandlerAdapter {

    private static final Logger log = LoggerFactory.getLogger(ConnectionLimitingHandler.class);

    private static final AtomicInteger ACTIVE_CONNECTIONS = new AtomicInteger();

    private final int maxConnections;

    /** Only a connection that was counted in is counted out again. */
    private boolean counted;

    public ConnectionLimitingHandler(int maxConnections) {
        this.maxConnections = maxConnections;
    }

    @Override
    public void channelActive(ChannelHandlerContext ctx) throws Exception {
        // Increment first, then undo, so no lock is needed. With a cap of 2 and two live channels,
        // a third gets 3 > 2, is rolled back to 2 and is closed.
        if (ACTIVE_CONNECTIONS.incrementAndGet() > maxConnections) {
            ACTIVE_CONNECTIONS.decrementAndGet();
            log.warn("Max connections ({}) reached, closing {}", maxConnections, ctx.channel().remoteAddress());
            ctx.close();
            return;
        }
        counted = true;
        super.channelActive(ctx);
    }

    @Override
    public void channelInactive(ChannelHandlerContext ctx) throws Exception {
        if (counted) {
            counted = false;
            ACTIVE_CONNECTIONS.decrementAndGet();
        }
        super.channelInactive(ctx);
    }
}
