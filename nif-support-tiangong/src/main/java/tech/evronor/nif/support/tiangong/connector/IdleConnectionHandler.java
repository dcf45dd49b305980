package tech.evronor.nif.support.tiangong.connector;

import io.netty.channel.Channel;
import io.netty.channel.ChannelHandlerContext;
import io.netty.channel.ChannelInboundHandlerAdapter;
import io.netty.handler.timeout.IdleStateEvent;
import io.netty.handler.timeout.IdleStateHandler;
import io.netty.util.AttributeKey;

import java.util.concurrent.atomic.AtomicInteger;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Closes the connection on an IdleStateEvent from an IdleStateHandler earlier in the pipeline,
 * unless a request is being handled on it: idle time counts only between requests.
 */
public class IdleConnectionHandler extends ChannelInboundHandlerAdapter {

    private static final Logger log = LoggerFactory.getLogger(IdleConnectionHandler.class);

    private static final AttributeKey<AtomicInteger> ACTIVE_REQUESTS = AttributeKey.valueOf("idle.activeRequests");

    /**
     * Marks a request on the connection as being handled.
     */
    static void requestStarted(Channel connection) {
        connection.attr(ACTIVE_REQUESTS).setIfAbsent(new AtomicInteger());
        connection.attr(ACTIVE_REQUESTS).get().incrementAndGet();
    }

    /**
     * Marks a request as answered; the idle time starts again from here. Runs on the event loop.
     */
    static void requestEnded(Channel connection) {
        AtomicInteger active = connection.attr(ACTIVE_REQUESTS).get();
        if (active != null) {
            active.decrementAndGet();
        }
        IdleStateHandler idle = connection.pipeline().get(IdleStateHandler.class);
        if (idle != null) {
            idle.resetReadTimeout();
        }
    }

    @Override
    public void userEventTriggered(ChannelHandlerContext ctx, Object evt) {
        if (evt instanceof IdleStateEvent) {
            AtomicInteger active = ctx.channel().attr(ACTIVE_REQUESTS).get();
            if (active != null && active.get() > 0) {
                return;
            }
            log.debug("Connection idle timeout: {}", ctx.channel().remoteAddress());
            ctx.close();
        } else {
            ctx.fireUserEventTriggered(evt);
        }
    }
}
