/*
 * Writes one access log line per HTTP request in a combined-log-like format. recordRequest stores
 * the start time, client address, method, URI, protocol and three request headers as channel
 * attributes. It runs from channelRead for HTTP/1.1 requests and can also be called directly.
 * logResponse later reads those attributes back, computes the elapsed time and logs under the
 * ACCESS_LOG logger. Because the attributes live on the channel, each request on a connection
 * overwrites the previous values, so logResponse reports whichever request was recorded last.
 */
package tech.evronor.nif.support.tiangong.connector;

import io.netty.channel.ChannelHandlerContext;
import io.netty.channel.ChannelInboundHandlerAdapter;
import io.netty.handler.codec.http.FullHttpRequest;
import io.netty.handler.codec.http.HttpHeaderNames;
import io.netty.util.AttributeKey;

import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 访问日志处理器。
 */
public class AccessLogHandler extends ChannelInboundHandlerAdapter {

    /**
     * A named logger rather than a class logger, so logging configuration can route access lines
     * separately by that name.
     */
    private static final Logger log = LoggerFactory.getLogger("ACCESS_LOG");

    private static final DateTimeFormatter FORMATTER =
            DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss");

    public static final AttributeKey<Long> START_TIME_KEY = AttributeKey.valueOf("access.startTime");
    public static final AttributeKey<String> REMOTE_ADDR_KEY = AttributeKey.valueOf("access.remoteAddr");
    public static final AttributeKey<String> METHOD_KEY = AttributeKey.valueOf("access.method");
    public static final AttributeKey<String> URI_KEY = AttributeKey.valueOf("access.uri");
    public static final AttributeKey<String> PROTOCOL_KEY = AttributeKey.valueOf("access.protocol");
    public static final AttributeKey<String> USER_AGENT_KEY = AttributeKey.valueOf("access.userAgent");
    public static final AttributeKey<String> REFERER_KEY = AttributeKey.valueOf("access.referer");
    public static final AttributeKey<String> HOST_KEY = AttributeKey.valueOf("access.host");

    @Override
    public void channelRead(ChannelHandlerContext ctx, Object msg) throws Exception {
        if (msg instanceof FullHttpRequest) {
            recordRequest(ctx, (FullHttpRequest) msg);
        }
        // The request is passed on whether or not it was recorded; recording does not change
        // downstream handling.
        super.channelRead(ctx, msg);
    }

    /**
     * 记录请求信息，供 {@link #logResponse} 使用（HTTP/1.1 与 HTTP/2 共用）。
     */
    static void recordRequest(ChannelHandlerContext ctx, FullHttpRequest request) {
        long startTime = System.currentTimeMillis();
        // Wall-clock milliseconds; logResponse subtracts this from the current time to get the
        // elapsed value.
        ctx.channel().attr(START_TIME_KEY).set(startTime);

        String remoteAddr = ctx.channel().remoteAddress() != null
                ? ctx.channel().remoteAddress().toString() : "-";
        ctx.channel().attr(REMOTE_ADDR_KEY).set(remoteAddr);
        ctx.channel().attr(METHOD_KEY).set(request.method().name());
        ctx.channel().attr(URI_KEY).set(request.uri());

        // A X-Forwarded-Proto-Version header, when present, replaces the parsed version text such
        // as HTTP/1.1, and its value is logged as-is.
        String protoVersion = request.headers().get("X-Forwarded-Proto-Version");
        if (protoVersion == null) {
            protoVersion = request.protocolVersion().text();
        }
        ctx.channel().attr(PROTOCOL_KEY).set(protoVersion);

        // A missing header stores null, which logResponse prints as "-".
        ctx.channel().attr(USER_AGENT_KEY).set(request.headers().get(HttpHeaderNames.USER_AGENT));
        ctx.channel().attr(REFERER_KEY).set(request.headers().get(HttpHeaderNames.REFERER));
        ctx.channel().attr(HOST_KEY).set(request.headers().get(HttpHeaderNames.HOST));
    }

    /**
     * 记录访问日志。
     *
     * @param ctx 上下文
     * @param status 状态码
     * @param writtenBytes 响应字节数
     */
    public static void logResponse(ChannelHandlerContext ctx, int status, long writtenBytes) {
        Long startTime = ctx.channel().attr(START_TIME_KEY).get();
        String remoteAddr = ctx.channel().attr(REMOTE_ADDR_KEY).get();
        String method = ctx.channel().attr(METHOD_KEY).get();
        String uri = ctx.channel().attr(URI_KEY).get();
        String protocol = ctx.channel().attr(PROTOCOL_KEY).get();
        String userAgent = ctx.channel().attr(USER_AGENT_KEY).get();
        String referer = ctx.channel().attr(REFERER_KEY).get();
        String host = ctx.channel().attr(HOST_KEY).get();

        // Without a recorded start time the elapsed value is -1, and any negative difference is
        // also printed as -1ms.
        long elapsed = startTime != null ? System.currentTimeMillis() - startTime : -1;

        log.info("{} - - [{}] \"{} {} {}\" {} {} \"{}\" \"{}\" host=\"{}\" {}ms",
                remoteAddr != null ? remoteAddr : "-",
                LocalDateTime.now().format(FORMATTER),
                method != null ? method : "-",
                uri != null ? uri : "-",
                protocol != null ? protocol : "-",
                status, writtenBytes,
                referer != null ? referer : "-",
                userAgent != null ? userAgent : "-",
                host != null ? host : "-",
                elapsed >= 0 ? elapsed : -1);
    }
}
