package tech.evronor.nif.support.tiangong.security;

import io.netty.buffer.Unpooled;
import io.netty.channel.ChannelFutureListener;
import io.netty.channel.ChannelHandlerContext;
import io.netty.channel.ChannelInboundHandlerAdapter;
import io.netty.handler.ssl.SslHandler;
import io.netty.util.CharsetUtil;
import io.netty.util.ReferenceCountUtil;

import java.net.InetSocketAddress;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import tech.evronor.nif.support.tiangong.autoconfigure.TiangongProperties;

/**
 * IP访问控制处理器
 *
 * <p>Sits at the front of every connection, before TLS and before the HTTP/1.1 or HTTP/2 handlers
 * are chosen, so the client address is checked once per connection on whatever protocol follows.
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
        // The first bytes of the connection are checked; an allowed connection then leaves this
        // handler behind.
        String clientIp = getClientIp(ctx);

        // 黑名单检查
        if (hasBlacklist && blacklist.contains(clientIp)) {
            log.warn("IP {} is blacklisted, rejecting request", clientIp);
            sendForbidden(ctx, msg);
            return;
        }

        // 白名单检查
        if (hasWhitelist && !whitelist.contains(clientIp)) {
            log.warn("IP {} is not in whitelist, rejecting request", clientIp);
            sendForbidden(ctx, msg);
            return;
        }

        ctx.pipeline().remove(this);
        super.channelRead(ctx, msg);
    }

    private void sendForbidden(ChannelHandlerContext ctx, Object msg) {
        // The request is not passed on, and nothing more is read from the connection.
        ReferenceCountUtil.release(msg);
        ctx.channel().config().setAutoRead(false);
        // Before the TLS handshake no reply can be sent, so a TLS connection is just closed.
        if (ctx.pipeline().get(SslHandler.class) != null) {
            ctx.close();
            return;
        }
        String body = "403 Forbidden: IP access denied";
        // This handler sits before the HTTP codec, so the HTTP/1.1 response is written as bytes.
        // The body is ASCII, so its char count equals its UTF-8 byte count.
        String response = "HTTP/1.1 403 Forbidden\r\nContent-Type: text/plain; charset=UTF-8\r\n"
                + "Content-Length: " + body.length() + "\r\n\r\n" + body;
        // The connection closes once the 403 is written.
        ctx.writeAndFlush(Unpooled.copiedBuffer(response, CharsetUtil.UTF_8)).addListener(ChannelFutureListener.CLOSE);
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
