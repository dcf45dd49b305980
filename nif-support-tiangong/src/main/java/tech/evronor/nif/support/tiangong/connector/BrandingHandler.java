/*
 * Adds branding headers to outbound HTTP/1.1 responses and HTTP/2 header frames as they are
 * written. write reads the enabled flag on every message and dispatches by message type to one of
 * two header writers. Both writers pass a setter to applyAdditionalHeaders, so the configured
 * extra headers are written the same way for each protocol. Messages of any other type, such as
 * body content, pass through unchanged.
 */
package tech.evronor.nif.support.tiangong.connector;

import io.netty.channel.ChannelHandlerContext;
import io.netty.channel.ChannelOutboundHandlerAdapter;
import io.netty.channel.ChannelPromise;
import io.netty.handler.codec.http.HttpResponse;
import io.netty.handler.codec.http2.Http2Headers;
import io.netty.handler.codec.http2.Http2HeadersFrame;

import java.util.Map;

import tech.evronor.nif.support.tiangong.autoconfigure.TiangongProperties;

/**
 * 品牌标识处理器，在 HTTP/1.1 和 HTTP/2 响应中添加 Server、X-Powered-By 等品牌头。
 *
 * <p>实现 {@link ChannelOutboundHandlerAdapter}，通过检测出站消息类型自动适配：
 * <ul>
 *   <li>{@link HttpResponse} — HTTP/1.1 响应头注入</li>
 *   <li>{@link Http2HeadersFrame} — HTTP/2 响应头注入</li>
 * </ul>
 */
public class BrandingHandler extends ChannelOutboundHandlerAdapter {

    private static final String VERSION = TiangongVersion.VERSION;
    private static final String SERVER_HEADER = "Server";
    private static final String POWERED_BY_HEADER = "X-Powered-By";

    /**
     * Both headers carry the same Tiangong/<version> value taken from TiangongVersion.
     */
    private static final String SERVER_VALUE = "Tiangong/" + VERSION;
    private static final String POWERED_BY_VALUE = "Tiangong/" + VERSION;

    private final TiangongProperties.Branding config;

    /**
     * 构造品牌标识处理器。
     *
     * @param config 品牌标识配置
     */
    public BrandingHandler(TiangongProperties.Branding config) {
        this.config = config;
    }

    @Override
    public void write(ChannelHandlerContext ctx, Object msg, ChannelPromise promise) throws Exception {
        // The config is consulted on each write, so changes to the Branding object after
        // construction take effect on later responses.
        if (!config.isEnabled()) {
            super.write(ctx, msg, promise);
            return;
        }

        if (msg instanceof HttpResponse) {
            HttpResponse response = (HttpResponse) msg;
            applyToHttp1(response);
        } else if (msg instanceof Http2HeadersFrame) {
            Http2HeadersFrame frame = (Http2HeadersFrame) msg;
            applyToHttp2(frame);
        }
        super.write(ctx, msg, promise);
    }

    private void applyToHttp1(HttpResponse response) {
        if (config.isShowServer()) {
            // set replaces any Server header the application already put on the response.
            response.headers().set(SERVER_HEADER, SERVER_VALUE);
        }
        if (config.isShowPoweredBy()) {
            response.headers().set(POWERED_BY_HEADER, POWERED_BY_VALUE);
        }
        // Additional headers are applied after the built-in ones, so an entry named Server or
        // X-Powered-By replaces the branding value.
        applyAdditionalHeaders((name, value) -> response.headers().set(name, value));
    }

    private void applyToHttp2(Http2HeadersFrame frame) {
        // HTTP/2 header names are lowercase.
        Http2Headers headers = frame.headers();
        if (config.isShowServer()) {
            headers.set(SERVER_HEADER.toLowerCase(), SERVER_VALUE);
        }
        if (config.isShowPoweredBy()) {
            headers.set(POWERED_BY_HEADER.toLowerCase(), POWERED_BY_VALUE);
        }
        applyAdditionalHeaders((name, value) -> headers.set(name.toLowerCase(), value));
    }

    private void applyAdditionalHeaders(HeaderSetter setter) {
        // A null map adds no extra headers; entries are written in the map's iteration order.
        Map<String, String> extra = config.getAdditionalHeaders();
        if (extra != null) {
            for (Map.Entry<String, String> e : extra.entrySet()) {
                setter.set(e.getKey(), e.getValue());
            }
        }
    }

    @FunctionalInterface
    private interface HeaderSetter {
        void set(String name, String value);
    }
}
