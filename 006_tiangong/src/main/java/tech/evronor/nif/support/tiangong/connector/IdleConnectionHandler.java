package tech.evronor.nif.support.tiangong.connector;

import io.netty.channel.ChannelHandlerContext;
import io.netty.channel.ChannelInboundHandlerAdapter;
import io.netty.handler.timeout.IdleStateEvent;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Closes the connection on any IdleStateEvent; the events come from an IdleStateHandler earlier in
 * the pipeline.
 */
public class IdleConnectionHandler extends ChannelInboundHandlerAdapter {

    private static final Logger log = LoggerFactory.getLogger(IdleConnectionHandler.class);

    @Override
    public void userEventTriggered(ChannelHandlerContext ctx, Object evt) {
        if (evt instanceof IdleStateEvent) {
            log.debug("Connection idle timeout: {}", ctx.channel().remoteAddress());
            ctx.close();
        }
    }
}
