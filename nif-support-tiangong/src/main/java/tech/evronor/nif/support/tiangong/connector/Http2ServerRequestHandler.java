/*
 * Turns the frames of one HTTP/2 stream into a servlet request and hands it to the container.
 * HEADERS are kept and DATA is gathered in attributes of the stream's channel, and the frame that
 * ends the stream triggers processRequest. processRequest rebuilds an HTTP/1.1-style
 * FullHttpRequest, answers CORS preflights directly, wraps the request with an
 * Http2ServletResponseAdapter, and runs dispatchHttp2 on the worker executor or inline.
 * dispatchHttp2 applies branding, dispatches, and adds CORS headers and the error page; it then
 * flushes, records metrics and ends the request on the channel's event loop. Because the handler
 * is shared, per-stream state lives only in channel attributes, which resetStreamState clears
 * after a preflight reply or a dispatch.
 */
package tech.evronor.nif.support.tiangong.connector;

import io.netty.buffer.ByteBuf;
import io.netty.buffer.Unpooled;
import io.netty.channel.ChannelHandler;
import io.netty.channel.ChannelHandlerContext;
import io.netty.channel.SimpleChannelInboundHandler;
import io.netty.handler.codec.http.DefaultFullHttpRequest;
import io.netty.handler.codec.http.FullHttpRequest;
import io.netty.handler.codec.http.FullHttpResponse;
import io.netty.handler.codec.http.HttpHeaderNames;
import io.netty.handler.codec.http.HttpMethod;
import io.netty.handler.codec.http.HttpResponseStatus;
import io.netty.handler.codec.http.HttpVersion;
import io.netty.handler.codec.http2.DefaultHttp2DataFrame;
import io.netty.handler.codec.http2.DefaultHttp2Headers;
import io.netty.handler.codec.http2.DefaultHttp2HeadersFrame;
import io.netty.handler.codec.http2.Http2DataFrame;
import io.netty.handler.codec.http2.Http2Headers;
import io.netty.handler.codec.http2.Http2HeadersFrame;
import io.netty.handler.codec.http2.Http2ResetFrame;
import io.netty.handler.codec.http2.Http2StreamFrame;
import io.netty.handler.codec.http2.HttpConversionUtil;
import io.netty.handler.ssl.SslHandler;
import io.netty.util.AttributeKey;

import java.net.InetSocketAddress;
import java.util.List;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import tech.evronor.nif.support.tiangong.autoconfigure.TiangongProperties;
import tech.evronor.nif.support.tiangong.container.TiangongContext;
import tech.evronor.nif.support.tiangong.monitor.TiangongMetrics;
import tech.evronor.nif.support.tiangong.servlet.TiangongHttpServletRequest;

/**
 * One instance serves every stream, so fields hold only configuration and nothing per request.
 */
@ChannelHandler.Sharable
public class Http2ServerRequestHandler extends SimpleChannelInboundHandler<Http2StreamFrame> {
    private static final Logger log = LoggerFactory.getLogger(Http2ServerRequestHandler.class);
    private static final String VERSION = TiangongVersion.VERSION;
    private static final String SERVER_VALUE = "Tiangong/" + VERSION;
    private static final String POWERED_BY_VALUE = "Tiangong/" + VERSION;
    /**
     * Per-stream state, kept as attributes of the stream's channel: the accepted HEADERS frame,
     * the body gathered so far, and whether headers were accepted. When that flag is false or
     * unset, later DATA and end-of-stream are ignored.
     */
    private static final AttributeKey<Http2HeadersFrame> HEADERS_FRAME_KEY = AttributeKey.valueOf("headersFrame");
    private static final AttributeKey<ByteBuf> BODY_BUFFER_KEY = AttributeKey.valueOf("bodyBuffer");
    private static final AttributeKey<Boolean> HEADERS_RECEIVED_KEY = AttributeKey.valueOf("headersReceived");
    private final TiangongContext context;
    /**
     * Upper bound on gathered body bytes and also the starting capacity of the body buffer.
     */
    private final int maxRequestSize;
    private final WorkerExecutor workerExecutor;
    private final TiangongProperties.Branding brandingConfig;
    /**
     * CORS, the access log and the error-page step are the HTTP/1.1 ones: the CORS handler (null
     * when CORS is off), the access-log recording and the connector's error-page and async-end steps.
     */
    private final CorsHandler corsHandler;
    private final boolean accessLogEnabled;
    /**
     * A connector built here only to reuse those steps; it shares this handler's context and
     * worker executor.
     */
    private final TiangongConnector errorPageStep;

    public Http2ServerRequestHandler(TiangongContext context, int maxRequestSize, WorkerExecutor workerExecutor, TiangongProperties.Branding brandingConfig,
                                     CorsHandler corsHandler, boolean accessLogEnabled) {
        this.context = context;
        this.maxRequestSize = maxRequestSize;
        this.workerExecutor = workerExecutor;
        this.brandingConfig = brandingConfig;
        this.corsHandler = corsHandler;
        this.accessLogEnabled = accessLogEnabled;
        this.errorPageStep = new TiangongConnector(context, workerExecutor);
    }

    @Override
    protected void channelRead0(ChannelHandlerContext ctx, Http2StreamFrame frame) {
        // A HEADERS frame that ends the stream is a bodiless request, such as a GET, and is
        // processed at once. Otherwise processing waits for the DATA frame that ends the stream.
        if (frame instanceof Http2HeadersFrame headersFrame) {
            handleHeaders(ctx, headersFrame);
            if (headersFrame.isEndStream()) {
                processRequest(ctx);
            }
        } else if (frame instanceof Http2DataFrame dataFrame) {
            handleData(ctx, dataFrame);
            if (dataFrame.isEndStream()) {
                processRequest(ctx);
            }
        } else if (frame instanceof Http2ResetFrame) {
            ctx.close();
        }
    }

    private void handleHeaders(ChannelHandlerContext ctx, Http2HeadersFrame frame) {
        // Only the first HEADERS frame of a stream is kept, and a later one such as trailers is
        // ignored. If that later frame ends the stream, channelRead0 still starts processing.
        Boolean received = ctx.channel().attr(HEADERS_RECEIVED_KEY).get();
        if (Boolean.TRUE.equals(received)) {
            return;
        }
        ctx.channel().attr(HEADERS_RECEIVED_KEY).set(true);
        ctx.channel().attr(HEADERS_FRAME_KEY).set(frame);

        // Without :method or :path no request line can be built. After the 400 the flag is
        // cleared, so this stream's later DATA and end-of-stream are dropped.
        if (frame.headers().method() == null || frame.headers().path() == null) {
            writeError(ctx, HttpResponseStatus.BAD_REQUEST);
            ctx.channel().attr(HEADERS_RECEIVED_KEY).set(false);
        }
    }

    private void handleData(ChannelHandlerContext ctx, Http2DataFrame frame) {
        // DATA after rejected headers or a refused body is dropped, not gathered into a new buffer.
        if (!Boolean.TRUE.equals(ctx.channel().attr(HEADERS_RECEIVED_KEY).get())) {
            return;
        }
        ByteBuf buf = ctx.channel().attr(BODY_BUFFER_KEY).get();
        if (buf == null) {
            // Made on the first DATA frame. It can grow past its starting capacity, and the size
            // check below relies on that.
            buf = Unpooled.buffer(maxRequestSize);
            ctx.channel().attr(BODY_BUFFER_KEY).set(buf);
        }
        ByteBuf content = frame.content();
        // The bytes are copied because SimpleChannelInboundHandler releases the frame once
        // channelRead0 returns.
        buf.writeBytes(content);
        // Checked after appending. For example, with a limit of 1024, one 600-byte frame passes
        // and a second fails at 1200 bytes. The buffer is then released and the flag cleared, so
        // the rest of the body is dropped.
        if (buf.readableBytes() > maxRequestSize) {
            writeError(ctx, HttpResponseStatus.REQUEST_ENTITY_TOO_LARGE);
            buf.release();
            ctx.channel().attr(BODY_BUFFER_KEY).set(null);
            ctx.channel().attr(HEADERS_RECEIVED_KEY).set(false);
        }
    }

    private void processRequest(ChannelHandlerContext ctx) {
        Boolean received = ctx.channel().attr(HEADERS_RECEIVED_KEY).get();
        // Nothing is dispatched for a stream whose headers were rejected or whose body was
        // refused.
        if (!Boolean.TRUE.equals(received)) {
            return;
        }
        Http2HeadersFrame headersFrame = ctx.channel().attr(HEADERS_FRAME_KEY).get();
        Http2Headers headers = headersFrame.headers();

        // method and path are non-null here because handleHeaders rejected any frame missing them.
        String method = headers.method().toString();
        String path = headers.path().toString();
        String authority = headers.authority() != null ? headers.authority().toString() : null;

        ByteBuf bodyBuf = ctx.channel().attr(BODY_BUFFER_KEY).get();
        // The body is copied into the request so that resetStreamState can release the gathered
        // buffer while a worker thread still uses the request.
        ByteBuf body = bodyBuf != null ? bodyBuf.copy() : Unpooled.EMPTY_BUFFER;

        // Built as an HTTP/1.1 request so the shared servlet and CORS code can take it. The
        // X-Forwarded-Proto-Version header set below marks it as HTTP/2.
        FullHttpRequest request = new DefaultFullHttpRequest(
                HttpVersion.HTTP_1_1,
                HttpMethod.valueOf(method),
                path,
                body);

        // Pseudo-headers (":method", ":path", ...) are left out because they become the request
        // line and Host. Repeated names keep every value, and the cookie lines an h2 client sends
        // one by one are joined into one Cookie header, as HTTP/1.1 carries them.
        for (Map.Entry<CharSequence, CharSequence> entry : headers) {
            String name = entry.getKey().toString();
            if (!name.startsWith(":")) {
                request.headers().add(name, entry.getValue());
            }
        }
        List<String> cookies = request.headers().getAll(HttpHeaderNames.COOKIE);
        if (cookies.size() > 1) {
            // For example, cookie lines "a=1" and "b=2" become one header "a=1; b=2".
            request.headers().set(HttpHeaderNames.COOKIE, String.join("; ", cookies));
        }
        if (authority != null) {
            // :authority replaces any host header the client sent.
            request.headers().set(HttpHeaderNames.HOST, authority);
        }
        request.headers().set("X-Forwarded-Proto-Version", "HTTP/2");

        // As over HTTP/1.1, a preflight gets the CORS handler's 204 reply and is not dispatched;
        // other requests have their allowed origin stored for the response.
        FullHttpResponse preflight = corsHandler != null ? corsHandler.handleRequest(ctx, request) : null;
        // The reply goes out as a single HEADERS frame that ends the stream, so no body is sent. A
        // preflight touches neither the access log, the idle count nor the metrics.
        if (preflight != null) {
            ctx.writeAndFlush(new DefaultHttp2HeadersFrame(HttpConversionUtil.toHttp2Headers(preflight, true), true));
            preflight.release();
            request.release();
            resetStreamState(ctx);
            return;
        }
        if (accessLogEnabled) {
            AccessLogHandler.recordRequest(ctx, request);
        }

        // Fallbacks for missing addresses. An exception while reading them, such as an address
        // that is not an InetSocketAddress, keeps the defaults for whatever had not been read yet.
        String remoteHost = "127.0.0.1";
        int remotePort = 0;
        String localAddr = "127.0.0.1";
        String localName = "localhost";
        int localPort = 0;
        try {
            InetSocketAddress remoteAddr = (InetSocketAddress) ctx.channel().remoteAddress();
            if (remoteAddr != null) {
                remoteHost = remoteAddr.getAddress().getHostAddress();
                remotePort = remoteAddr.getPort();
            }
            InetSocketAddress local = (InetSocketAddress) ctx.channel().localAddress();
            if (local != null) {
                localAddr = local.getAddress().getHostAddress();
                localName = local.getHostName();
                localPort = local.getPort();
            }
        } catch (Exception ignored) {}
        TiangongHttpServletRequest servletRequest = new TiangongHttpServletRequest(request, remoteHost, remotePort, context, context.getDefaultMultipartConfig());
        servletRequest.setLocalInfo(localAddr, localName, localPort);
        // TLS is judged by an SslHandler on the parent connection's pipeline, not on the stream's
        // own channel.
        servletRequest.setSecure(ctx.channel().parent().pipeline().get(SslHandler.class) != null);
        // The adapter needs the request for jsessionid rewriting and error messages, and the
        // request needs the adapter as its async response.
        Http2ServletResponseAdapter responseAdapter = new Http2ServletResponseAdapter(ctx);
        responseAdapter.setRequest(servletRequest);
        servletRequest.setAsyncResponse(responseAdapter);
        // Counted on the connection so the idle timeout does not close it while this request runs;
        // requestEnded undoes the count after the response is flushed.
        IdleConnectionHandler.requestStarted(ctx.channel().parent());

        // With a worker executor the servlet code runs off the event loop. Without one it runs on
        // the event loop, inside channelRead0.
        if (workerExecutor != null) {
            workerExecutor.execute(() -> dispatchHttp2(ctx, servletRequest, responseAdapter));
        } else {
            dispatchHttp2(ctx, servletRequest, responseAdapter);
        }
    }

    /**
     * Runs on whichever thread processRequest chose, but moves the final flush and the
     * end-of-request bookkeeping back onto the channel's event loop.
     */
    private void dispatchHttp2(ChannelHandlerContext ctx, TiangongHttpServletRequest servletRequest, Http2ServletResponseAdapter responseAdapter) {
        TiangongMetrics metrics = TiangongMetrics.getInstance();
        long startTime = System.currentTimeMillis();
        // Taken from the request's reported content length, where a missing or non-positive length
        // counts as 0.
        long bytesReceived = servletRequest.getContentLengthLong() > 0 ? servletRequest.getContentLengthLong() : 0;
        
        metrics.onRequestStart();
        // Branding goes on before dispatch, so the application can overwrite or remove those
        // headers.
        applyBranding(responseAdapter);
        try {
            context.dispatch(servletRequest, responseAdapter);
            // As over HTTP/1.1, CORS headers are injected, then an error status without a body gets
            // the error page.
            TiangongConnector.injectCorsHeaders(ctx, responseAdapter);
            // finish is shared by the sync and async paths. It flushes, which ends the stream,
            // records the time since startTime, and counts a status of 400 or more as an error; a
            // 404 after 12 ms is recorded as a failed 12 ms request.
            Runnable finish = () -> ctx.executor().execute(() -> {
                responseAdapter.flush();
                long responseTime = System.currentTimeMillis() - startTime;
                metrics.onRequestEnd(responseTime, responseAdapter.getWrittenBytes(), bytesReceived, responseAdapter.getStatus() >= 400);
                requestEnded(ctx, responseAdapter);
            });
            if (servletRequest.isAsyncStarted()) {
                // As over HTTP/1.1, the stream ends on complete() or after the re-dispatch.
                errorPageStep.finishWhenAsyncEnds(ctx, servletRequest, responseAdapter, finish);
                return;
            }
            // null means no exception is known, so only the response's status and body decide
            // whether the error page applies.
            errorPageStep.applyErrorPageIfNeeded(servletRequest, responseAdapter, null);
            finish.run();
        } catch (Exception e) {
            log.error("Error processing HTTP/2 request", e);
            // As over HTTP/1.1, an uncommitted response has its body cleared, is set to 500 and goes
            // through the error page for the exception (Spring's /error), or the default error body.
            if (!responseAdapter.isCommitted()) {
                responseAdapter.resetBuffer();
                responseAdapter.setStatus(HttpResponseStatus.INTERNAL_SERVER_ERROR.code());
                errorPageStep.applyErrorPageIfNeeded(servletRequest, responseAdapter, e);
            }
            // Unlike finish, this path always counts the request as an error, whatever status the
            // response ends with.
            ctx.executor().execute(() -> {
                responseAdapter.flush();
                long responseTime = System.currentTimeMillis() - startTime;
                metrics.onRequestEnd(responseTime, responseAdapter.getWrittenBytes(), bytesReceived, true);
                requestEnded(ctx, responseAdapter);
            });
        } finally {
            // Runs when dispatch returns, even for an async request still in progress. The body
            // was copied in processRequest, so releasing the gathered buffer does not affect the
            // request.
            resetStreamState(ctx);
        }
    }

    /**
     * Returns the stream's attributes to their initial state. getAndSet means a second call finds
     * null and releases nothing.
     */
    private static void resetStreamState(ChannelHandlerContext ctx) {
        ByteBuf buf = ctx.channel().attr(BODY_BUFFER_KEY).getAndSet(null);
        if (buf != null) {
            buf.release();
        }
        ctx.channel().attr(HEADERS_RECEIVED_KEY).set(false);
        ctx.channel().attr(HEADERS_FRAME_KEY).set(null);
    }

    /**
     * Once the response is out: the access-log line and the end of the request for the idle
     * timeout, as for HTTP/1.1.
     */
    private void requestEnded(ChannelHandlerContext ctx, Http2ServletResponseAdapter responseAdapter) {
        IdleConnectionHandler.requestEnded(ctx.channel().parent());
        if (accessLogEnabled) {
            // The logged size is the body bytes the adapter counted, with headers excluded.
            AccessLogHandler.logResponse(ctx, responseAdapter.getStatus(), responseAdapter.getWrittenBytes());
        }
    }

    /**
     * A bare status reply: a HEADERS frame with only :status, then an empty DATA frame that ends
     * the stream. No branding or CORS headers are added.
     */
    private void writeError(ChannelHandlerContext ctx, HttpResponseStatus status) {
        Http2Headers responseHeaders = new DefaultHttp2Headers().status(status.codeAsText());
        ctx.write(new DefaultHttp2HeadersFrame(responseHeaders));
        ctx.writeAndFlush(new DefaultHttp2DataFrame(true));
    }

    private void applyBranding(Http2ServletResponseAdapter responseAdapter) {
        if (brandingConfig == null || !brandingConfig.isEnabled()) {
            return;
        }
        if (brandingConfig.isShowServer()) {
            responseAdapter.setHeader("Server", SERVER_VALUE);
        }
        if (brandingConfig.isShowPoweredBy()) {
            responseAdapter.setHeader("X-Powered-By", POWERED_BY_VALUE);
        }
        // Additional headers are set after Server and X-Powered-By, so one with the same name
        // replaces them.
        Map<String, String> extra = brandingConfig.getAdditionalHeaders();
        if (extra != null) {
            extra.forEach(responseAdapter::setHeader);
        }
    }

    @Override
    public void exceptionCaught(ChannelHandlerContext ctx, Throwable cause) {
        log.error("HTTP/2 stream error", cause);
        ctx.close();
    }
}
