package tech.evronor.nif.support.tiangong.security;

import io.netty.buffer.Unpooled;
import io.netty.channel.ChannelFutureListener;
import io.netty.channel.ChannelHandlerContext;
import io.netty.channel.ChannelInboundHandlerAdapter;
import io.netty.handler.codec.http.DefaultFullHttpResponse;
import io.netty.handler.codec.http.FullHttpResponse;
import io.netty.handler.codec.http.HttpHeaderNames;
import io.netty.handler.codec.http.HttpRequest;
import io.netty.handler.codec.http.HttpResponseStatus;
import io.netty.handler.codec.http.HttpVersion;
import io.netty.util.CharsetUtil;

import java.net.InetSocketAddress;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import tech.evronor.nif.support.tiangong.autoconfigure.TiangongProperties;

/**
 * IP访问控制处理器
 */
public class IpAccessControlHandler extends ChannelInboundHandlerAdapter {

    private static final Logger log = LoggerFactory.getLogger(IpAccessControlHandler.class);

    /**
     * Entries match the host address string exactly. They are not parsed as address ranges.
     */
    private final Set<String> whitelist;
    private final Set<String> blacklist;
    private final boolean hasWhitelist;
    private final boolean hasBlacklist;

    public IpAccessControlHandler(TiangongProperties.Security config) {
        List<String> wl = config.getIpWhitelist();
        List<String> bl = config.getIpBlacklist();
        // A null list counts as empty. Copying into a set gives constant-time lookups and drops
        // duplicate entries.
        this.whitelist = wl != null ? new HashSet<>(wl) : new HashSet<>();
        this.blacklist = bl != null ? new HashSet<>(bl) : new HashSet<>();
        // An empty list turns its check off entirely.
        this.hasWhitelist = !this.whitelist.isEmpty();
        this.hasBlacklist = !this.blacklist.isEmpty();
    }

    @Override
    public void channelRead(ChannelHandlerContext ctx, Object msg) throws Exception {
        // Only request heads are checked. Other messages, such as body chunks, are forwarded
        // without a check.
        if (msg instanceof HttpRequest) {
            String clientIp = getClientIp(ctx);

            // 黑名单检查
            if (hasBlacklist && blacklist.contains(clientIp)) {
                log.warn("IP {} is blacklisted, rejecting request", clientIp);
                sendForbidden(ctx);
                return;
            }

            // 白名单检查
            if (hasWhitelist && !whitelist.contains(clientIp)) {
                log.warn("IP {} is not in whitelist, rejecting request", clientIp);
                sendForbidden(ctx);
                return;
            }
        }

        super.channelRead(ctx, msg);
    }

    private void sendForbidden(ChannelHandlerContext ctx) {
        String body = "403 Forbidden: IP access denied";
        FullHttpResponse response = new DefaultFullHttpResponse(
                HttpVersion.HTTP_1_1,
                HttpResponseStatus.FORBIDDEN,
                Unpooled.copiedBuffer(body, CharsetUtil.UTF_8)
        );
        response.headers().set(HttpHeaderNames.CONTENT_TYPE, "text/plain; charset=UTF-8");
        // The body is ASCII, so its char count equals its UTF-8 byte count.
        response.headers().setInt(HttpHeaderNames.CONTENT_LENGTH, body.length());
        // The connection closes once the 403 is written, and the request is not passed on.
        ctx.writeAndFlush(response).addListener(ChannelFutureListener.CLOSE);
    }

    private String getClientIp(ChannelHandlerContext ctx) {
        try {
            // A remote address that is not an InetSocketAddress fails the cast and becomes
            // "unknown", the same as a null address.
            InetSocketAddress addr = (InetSocketAddress) ctx.channel().remoteAddress();
            return addr != null ? addr.getAddress().getHostAddress() : "unknown";
        } catch (Exception e) {
            return "unknown";
        }
    }
}
