package tech.evronor.nif.support.tiangong.connector;

import io.netty.channel.ChannelHandlerContext;
import io.netty.channel.ChannelInboundHandlerAdapter;
import io.netty.handler.codec.http.DefaultFullHttpResponse;
import io.netty.handler.codec.http.HttpHeaderNames;
import io.netty.handler.codec.http.HttpRequest;
import io.netty.handler.codec.http.HttpResponseStatus;
import io.netty.handler.codec.http.HttpVersion;
import io.netty.util.ReferenceCountUtil;

import java.util.concurrent.atomic.AtomicInteger;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Limits the number of requests served on a single HTTP/1.1 connection.
 * When the limit is reached, responds with 503 Service Unavailable
 * and closes the connection.
 */
public class MaxRequestsHandler extends ChannelInboundHandlerAdapter {

    private static final Logger log = LoggerFactory.getLogger(MaxRequestsHandler.class);

    private final int maxRequests;
    private final AtomicInteger requestCount = new AtomicInteger();

    public MaxRequestsHandler(int maxRequests) {
        this.maxRequests = maxRequests;
    }

    @Override
    public void channelRead(ChannelHandlerContext ctx, Object msg) throws Exception {
        // Only HttpRequest heads are counted, so a request that arrives as several HttpContent
        // chunks counts once. The counter lives in this handler instance, so each connection needs
        // its own instance.
        if (msg instanceof HttpRequest) {
            int count = requestCount.incrementAndGet();
            // Zero or negative means no limit. With maxRequests 100, requests 1 to 100 pass and
            // the 101st gets the 503.
            if (maxRequests > 0 && count > maxRequests) {
                log.info("Max requests per connection ({}) reached, closing", maxRequests);
                DefaultFullHttpResponse response = new DefaultFullHttpResponse(
                    HttpVersion.HTTP_1_1, HttpResponseStatus.SERVICE_UNAVAILABLE);
                response.headers().set(HttpHeaderNames.CONNECTION, "close");
                // The close runs after the write completes, whether or not the write succeeded.
                ctx.writeAndFlush(response).addListener(f -> ctx.close());
                // The rejected message goes no further, so its buffer (a full request's) is
                // released here.
                ReferenceCountUtil.release(msg);
                return;
            }
        }
        ctx.fireChannelRead(msg);
    }
}
