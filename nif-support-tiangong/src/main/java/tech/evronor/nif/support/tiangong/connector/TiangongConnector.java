/*
 * Takes each fully aggregated HTTP request from the Netty pipeline, wraps it in servlet request
 * and response objects, and runs servlet dispatch either inline on the event loop or on a
 * WorkerExecutor thread. A finish hook on the response ends the idle-connection tracking, writes
 * the access log and records metrics. The final flush and finish of each response are handed to
 * the channel's event loop. After dispatch, CORS headers are added. The response then either
 * finishes synchronously or waits for the async completion callbacks. Uncommitted, empty responses
 * with status 400 or more get the configured error page or a default JSON/HTML body. Decode
 * failures, pool saturation and pipeline exceptions get a plain-text error, and the connection is
 * closed.
 */
package tech.evronor.nif.support.tiangong.connector;

import io.netty.buffer.Unpooled;
import io.netty.channel.ChannelFutureListener;
import io.netty.channel.ChannelHandlerContext;
import io.netty.channel.SimpleChannelInboundHandler;
import io.netty.handler.codec.http.DefaultFullHttpResponse;
import io.netty.handler.codec.http.FullHttpRequest;
import io.netty.handler.codec.http.FullHttpResponse;
import io.netty.handler.codec.http.HttpHeaderNames;
import io.netty.handler.codec.http.HttpHeaderValues;
import io.netty.handler.codec.http.HttpResponseStatus;
import io.netty.handler.codec.http.HttpVersion;
import io.netty.handler.ssl.SslHandler;

import jakarta.servlet.DispatcherType;
import jakarta.servlet.http.HttpServletResponse;

import java.io.IOException;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import tech.evronor.nif.support.tiangong.container.TiangongContext;
import tech.evronor.nif.support.tiangong.monitor.TiangongMetrics;
import tech.evronor.nif.support.tiangong.servlet.BufferedHttpServletResponse;
import tech.evronor.nif.support.tiangong.servlet.TiangongHttpServletRequest;
import tech.evronor.nif.support.tiangong.servlet.TiangongHttpServletResponse;
import tech.evronor.nif.support.tiangong.servlet.async.AsyncContextImpl;

/**
 * 天宫连接器
 * <p>
 * 处理 HTTP 请求并分派到 Servlet
 */
public class TiangongConnector extends SimpleChannelInboundHandler<FullHttpRequest> {

    private static final Logger log = LoggerFactory.getLogger(TiangongConnector.class);

    /**
     * Shared by every request this handler serves; it supplies dispatch, error-page lookup,
     * multipart defaults and the request lifecycle callbacks.
     */
    private final TiangongContext context;
    /**
     * May be null; servlet dispatch then runs directly on the event loop thread that read the
     * request.
     */
    private final WorkerExecutor workerExecutor;

    public TiangongConnector(TiangongContext context, WorkerExecutor workerExecutor) {
        this.context = context;
        this.workerExecutor = workerExecutor;
    }

    /**
     * Called on the event loop for each request. It builds the servlet objects and registers the
     * end-of-request hook. It then dispatches inline or hands off to the worker pool, answering
     * 503 if the pool refuses.
     */
    @Override
    protected void channelRead0(ChannelHandlerContext ctx, FullHttpRequest request) {
        // A request the HTTP decoder could not parse is answered with 400 and the connection is
        // closed, before any servlet objects or metrics are touched.
        if (!request.decoderResult().isSuccess()) {
            log.warn("HTTP request decode failed: uri={}, decoderResult={}, headers={}",
                    request.uri(), request.decoderResult(), request.headers());
            sendSimpleError(ctx, HttpResponseStatus.BAD_REQUEST, "Bad Request");
            return;
        }

        // The Upgrade header is only logged; no protocol switch happens here, and the request is
        // served as ordinary HTTP.
        String upgradeHeader = request.headers().get("Upgrade");
        if (upgradeHeader != null) {
            log.debug("Client requested upgrade: uri={}, Upgrade={}", request.uri(), upgradeHeader);
        }

        // The casts assume a channel whose addresses are InetSocketAddress instances.
        String remoteHost = ((InetSocketAddress) ctx.channel().remoteAddress()).getAddress().getHostAddress();
        int remotePort = ((InetSocketAddress) ctx.channel().remoteAddress()).getPort();

        InetSocketAddress local = (InetSocketAddress) ctx.channel().localAddress();
        String localAddr = local.getAddress().getHostAddress();
        String localName = local.getHostName();
        int localPort = local.getPort();

        TiangongHttpServletRequest servletRequest = new TiangongHttpServletRequest(
                request, remoteHost, remotePort, context,
                context.getDefaultMultipartConfig()
        );
        servletRequest.setLocalInfo(localAddr, localName, localPort);
        // The connection counts as secure whenever an SslHandler is anywhere in the pipeline.
        servletRequest.setSecure(ctx.pipeline().get(SslHandler.class) != null);

        TiangongHttpServletResponse servletResponse = new TiangongHttpServletResponse(ctx);
        servletResponse.setRequest(servletRequest);

        // 指标采集：注册 finishHook，在响应发送后记录完整指标
        long requestStartTime = System.currentTimeMillis();
        // Content-Length when it is positive, else 0. A body sent without Content-Length, reported
        // as -1, is recorded as 0 bytes received.
        long bytesReceived = (servletRequest.getContentLengthLong() > 0)
                ? servletRequest.getContentLengthLong() : 0;
        // The hook closes out the bookkeeping started below: it ends idle-connection tracking,
        // logs an access line only when an AccessLogHandler is installed, and reports duration,
        // bytes written and bytes received. Any status of 400 or more counts as a failure, so a
        // 404 does and a 302 does not.
        servletResponse.setFinishHook(resp -> {
            IdleConnectionHandler.requestEnded(ctx.channel());
            if (ctx.pipeline().get(AccessLogHandler.class) != null) {
                AccessLogHandler.logResponse(ctx, resp.getStatus(), resp.getWrittenBytes());
            }
            TiangongMetrics.getInstance().onRequestEnd(
                    System.currentTimeMillis() - requestStartTime,
                    resp.getWrittenBytes(),
                    bytesReceived,
                    resp.getStatus() >= 400);
        });

        // Gives the request a handle on its response so that async processing can finish it later.
        servletRequest.setAsyncResponse(servletResponse);

        // 指标采集：请求开始
        TiangongMetrics.getInstance().onRequestStart();
        // Paired with requestEnded in the finish hook above.
        IdleConnectionHandler.requestStarted(ctx.channel());

        if (workerExecutor == null) {
            processRequest(ctx, servletRequest, servletResponse, remoteHost, remotePort);
        } else {
            // tryExecute returns false instead of throwing when a bounded pool and its queue are
            // full, or when the executor has shut down.
            boolean accepted = workerExecutor.tryExecute(
                    () -> processRequest(ctx, servletRequest, servletResponse, remoteHost, remotePort));
            if (!accepted) {
                log.warn("Request rejected: business worker pool saturated, uri={}",
                        servletRequest.getRequestURI());
                // processRequest never runs on this path, so the request end is recorded here to
                // balance onRequestStart: zero duration, zero bytes written, flagged as an error.
                TiangongMetrics.getInstance().onRequestEnd(0, 0, bytesReceived, true);
                // Example body: "503 Service Unavailable: Server is busy, please retry later"; the
                // channel is closed after it is written.
                sendSimpleError(ctx, HttpResponseStatus.SERVICE_UNAVAILABLE,
                        "Server is busy, please retry later");
            }
        }
    }

    /**
     * 处理 Servlet 请求（配置了业务线程池时在业务线程中执行）
     * 所有 channel 写操作通过 runOnEventLoop 回到 EventLoop 线程，保证线程安全
     */
    private void processRequest(ChannelHandlerContext ctx,
                                TiangongHttpServletRequest servletRequest,
                                TiangongHttpServletResponse servletResponse,
                                String remoteHost, int remotePort) {
        StuckThreadDetectionService stuckDetector = StuckThreadDetectionService.getInstance();
        // recordRequestEnd runs in the finally block, on the thread that recorded the start. The
        // flag makes requestDestroyed run exactly once: in the finally block for synchronous
        // requests, or in the async callbacks once async has started.
        boolean startedRecording = false;
        boolean asyncStarted = false;
        try {
            // requestInitialized runs before the stuck-thread start record. If it throws,
            // startedRecording stays false and no end record is made, while the finally block
            // still calls requestDestroyed.
            context.requestInitialized(servletRequest);
            stuckDetector.recordRequestStart(servletRequest.getRequestURI(), remoteHost + ":" + remotePort);
            startedRecording = true;

            // The response may already be committed after dispatch; the CORS and error-page steps
            // below then leave it untouched.
            context.dispatch(servletRequest, servletResponse);

            // 在写响应前注入 CORS 头
            injectCorsHeaders(ctx, servletResponse);

            // The finish callback calls requestDestroyed on whichever thread completes the async
            // work, then hands flush and finish to the event loop.
            if (servletRequest.isAsyncStarted()) {
                // 异步请求：响应完成或被 dispatch 时，所有 channel 写操作委托到 EventLoop 执行
                finishWhenAsyncEnds(ctx, servletRequest, servletResponse, () -> {
                    context.requestDestroyed(servletRequest);
                    runOnEventLoop(ctx, () -> {
                        servletResponse.flush();
                        servletResponse.finish();
                    });
                });
                // requestDestroyed now belongs to the async callbacks, so the finally block must not
                // repeat it.
                asyncStarted = true;
                // 业务线程释放，异步线程稍后完成响应
                return;
            }

            // Synchronous path: an empty response with status 400 or more gets the error page or
            // default error body before it is flushed.
            applyErrorPageIfNeeded(servletRequest, servletResponse, null);
            runOnEventLoop(ctx, () -> {
                servletResponse.flush();
                servletResponse.finish();
            });
        } catch (Exception e) {
            log.error("Error processing request", e);
            // An uncommitted response has its body cleared, is set to 500 and goes through the error
            // page for the exception (Spring's /error), or the default error body; then it is
            // written from the event loop.
            if (!servletResponse.isCommitted()) {
                servletResponse.resetBuffer();
                servletResponse.setStatus(HttpResponseStatus.INTERNAL_SERVER_ERROR.code());
                applyErrorPageIfNeeded(servletRequest, servletResponse, e);
            }
            // A committed response is not altered; it is only flushed and finished, so a
            // half-written body ends as it is.
            runOnEventLoop(ctx, () -> {
                servletResponse.flush();
                servletResponse.finish();
            });
        } finally {
            if (startedRecording) {
                stuckDetector.recordRequestEnd();
            }
            if (!asyncStarted) {
                context.requestDestroyed(servletRequest);
            }
        }
    }

    /**
     * Ends an async request once it completes, or after the re-dispatch that dispatch() asks for:
     * CORS headers and the error page are applied there, then {@code finish} ends the response.
     * HTTP/2 requests ({@link Http2ServerRequestHandler}) also pass here.
     */
    void finishWhenAsyncEnds(ChannelHandlerContext ctx, TiangongHttpServletRequest servletRequest,
                             BufferedHttpServletResponse servletResponse, Runnable finish) {
        AsyncContextImpl async = servletRequest.getAsyncContextImpl();
        // The completion callback may run on any thread. Bookkeeping runs there; finish hands the
        // writes to the event loop.
        async.setOnCompleteAction(() -> {
            // CORS is not injected again on this path; headers added in processRequest after the
            // first dispatch still apply, unless the response was already committed then.
            applyErrorPageIfNeeded(servletRequest, servletResponse, null);
            finish.run();
        });
        // The finally block finishes the response even when the re-dispatch throws. Without a
        // dispatch path the request goes again to its original URI.
        async.setOnDispatchAction(() -> {
            try {
                String targetPath = servletRequest.getAsyncDispatchPath();
                if (targetPath == null) {
                    targetPath = servletRequest.getRequestURI();
                }
                // targetPath stays null only when the request has no URI either. Nothing is then
                // re-dispatched, and the finally block still finishes the response.
                if (targetPath != null) {
                    // The request is re-dispatched under the new servlet path and URI; the
                    // response keeps the headers and cookies set so far.
                    servletRequest.setServletPath(targetPath);
                    servletRequest.setRequestURI(targetPath);
                    context.dispatch(servletRequest, servletResponse);
                }
            } catch (Exception e) {
                // The exception is only logged. The finally block still runs the error-page step,
                // which acts only if the status is already 400 or more and the body is empty.
                log.error("Error during async dispatch", e);
            } finally {
                injectCorsHeaders(ctx, servletResponse);
                applyErrorPageIfNeeded(servletRequest, servletResponse, null);
                finish.run();
            }
        });
    }

    /**
     * 在 Channel 的 EventLoop 线程中执行任务
     * 如果已在 EventLoop 线程中则直接执行，否则 submit 到 EventLoop 执行
     */
    private static void runOnEventLoop(ChannelHandlerContext ctx, Runnable task) {
        // Channel writes belong on the channel's event loop. Running inline when already there
        // lets the path without a worker pool flush at once instead of queueing a task.
        if (ctx.executor().inEventLoop()) {
            task.run();
        } else {
            ctx.executor().execute(task);
        }
    }

    /**
     * 注入 CORS 跨域头（来源由 {@link CorsHandler#getCorsOrigin(ChannelHandlerContext)} 决定）。
     * 仅在响应未提交且存在 CORS 来源时写入。HTTP/2 请求也经此注入。
     */
    static void injectCorsHeaders(ChannelHandlerContext ctx, HttpServletResponse response) {
        // Headers cannot change once the response is committed, so a response already sent is left
        // alone.
        if (response.isCommitted()) {
            return;
        }
        // A null origin means CORS does not apply to this request, and no headers are added.
        String corsOrigin = CorsHandler.getCorsOrigin(ctx);
        if (corsOrigin == null) {
            return;
        }
        response.setHeader("Access-Control-Allow-Origin", corsOrigin);
        // Vary: Origin stops shared caches from serving one origin's Access-Control-Allow-Origin
        // value to another origin.
        response.setHeader("Vary", "Origin");
        // The CORS handler writes its credentials and exposed-header values through setHeader,
        // which replaces any earlier value of the same name.
        CorsHandler.getCorsHandler(ctx).addCredentialsAndExposedHeaders(corsOrigin, response::setHeader);
    }

    /**
     * 错误页步骤，HTTP/2 请求（{@link Http2ServerRequestHandler}）也经此处理。
     */
    void applyErrorPageIfNeeded(TiangongHttpServletRequest request,
                                BufferedHttpServletResponse response,
                                Throwable exception) {
        int status = response.getStatus();
        // Only an uncommitted, empty error response is replaced. A 404 whose body the application
        // already wrote stays as it is, while an empty 404 goes to the error page.
        if (status < 400 || response.isCommitted() || response.hasContent()) {
            return;
        }

        // The dispatcher type becomes ERROR before the lookup, so it stays ERROR even when the
        // default body is written instead of a page.
        request.setDispatcherType(DispatcherType.ERROR);

        // 查找已配置的错误页：有异常时按异常类型，否则按状态码
        String errorPath;
        // With an exception the page is looked up by exception type, otherwise by status code,
        // e.g. getErrorPage(404).
        if (exception != null) {
            errorPath = context.getErrorPage(exception);
        } else {
            errorPath = context.getErrorPage(status);
        }
        if (errorPath == null) {
            // 未配置错误页时写入默认错误响应（按请求类型区分 JSON / HTML）
            writeDefaultError(request, response, status, exception);
            return;
        }

        // 设置错误相关的请求属性
        request.setAttribute("jakarta.servlet.error.status_code", status);
        request.setAttribute("jakarta.servlet.error.request_uri", request.getRequestURI());
        // The servlet_name attribute receives the current servlet path.
        request.setAttribute("jakarta.servlet.error.servlet_name", request.getServletPath());
        if (exception != null) {
            request.setAttribute("jakarta.servlet.error.exception", exception);
            request.setAttribute("jakarta.servlet.error.exception_type", exception.getClass());
            // 仅当业务代码未显式设置时，才从异常提取消息
            if (request.getAttribute("jakarta.servlet.error.message") == null) {
                request.setAttribute("jakarta.servlet.error.message", exception.getMessage());
            }
        }
        // Without an exception, the message is the one given to sendError, if any; the error page
        // then falls back to the exception it resolved itself, not to the status phrase.

        try {
            // Only the body is cleared; headers and cookies already set are kept for the error page.
            response.resetBuffer();
            // The error dispatch runs under the error page's path.
            request.setRequestURI(request.getContextPath() + errorPath);
            // The request URI becomes the context path plus the error path, e.g. "/app" + "/error"
            // gives "/app/error". If the error dispatch fails, the code falls back to the default
            // body, which writes nothing if the page already committed the response.
            context.dispatch(request, response);
        } catch (Exception e) {
            log.error("Error dispatching error page {}", errorPath, e);
            writeDefaultError(request, response, status, exception);
        }
    }

    /**
     * 写入默认错误响应
     * 请求为 API 调用（Accept: application/json）→ 返回结构化 JSON
     * 其他（浏览器、表单等）→ 返回 HTML 错误页
     *
     * @param request   当前请求，用于检测请求类型
     * @param response  响应对象
     * @param status    HTTP 状态码
     * @param exception 异常对象（可能为 null）
     */
    private void writeDefaultError(TiangongHttpServletRequest request,
                                   HttpServletResponse response,
                                   int status,
                                   Throwable exception) {
        if (response.isCommitted()) {
            return;
        }
        try {
            // The reason phrase comes from Netty's status table, e.g. 503 gives "Service
            // Unavailable".
            String reason = HttpResponseStatus.valueOf(status).reasonPhrase();

            boolean isApiRequest = isJsonAccept(request);

            if (isApiRequest) {
                writeJsonError(response, status, reason, exception);
            } else {
                writeHtmlError(response, status, reason, exception);
            }
        } catch (IOException e) {
            log.error("Failed to write default error page", e);
        }
    }

    /**
     * 判断请求是否为 API/JSON 调用
     * Accept 头包含 application/json 或 text/json 时返回 true
     */
    private boolean isJsonAccept(TiangongHttpServletRequest request) {
        if (request == null) {
            return false;
        }
        String accept = request.getHeader("Accept");
        if (accept == null || accept.isEmpty()) {
            return false;
        }
        return accept.contains("application/json") || accept.contains("text/json");
    }

    /**
     * 输出 JSON 格式错误响应
     */
    private void writeJsonError(HttpServletResponse response, int status,
                                String reason, Throwable exception) throws IOException {
        // The exception message takes precedence over the reason phrase. With no exception, a 404
        // yields {"code":404,"message":"Not Found"}.
        String message = (exception != null && exception.getMessage() != null)
                ? exception.getMessage() : reason;
        String json = "{\"code\":" + status + ",\"message\":\"" + escapeJson(message) + "\"}";
        byte[] jsonBytes = json.getBytes(StandardCharsets.UTF_8);

        response.setContentType("application/json;charset=UTF-8");
        // Content length is the UTF-8 byte count, not the character count, so non-ASCII messages
        // are sized correctly.
        response.setContentLength(jsonBytes.length);
        response.setStatus(status);
        response.getOutputStream().write(jsonBytes);
        response.flushBuffer();
    }

    /**
     * JSON 字符串转义
     */
    private String escapeJson(String text) {
        if (text == null) {
            return "";
        }
        // Backslashes are replaced first, so the backslashes added by the later replacements are
        // not doubled.
        return text
                .replace("\\", "\\\\")
                .replace("\"", "\\\"")
                .replace("\n", "\\n")
                .replace("\r", "\\r")
                .replace("\t", "\\t");
    }

    /**
     * 输出 HTML 格式错误页
     */
    private void writeHtmlError(HttpServletResponse response, int status,
                                String reason, Throwable exception) throws IOException {
        // The page is built in memory first so that its full byte length is known before writing.
        StringWriter sw = new StringWriter();
        PrintWriter pw = new PrintWriter(sw);

        pw.println("<!DOCTYPE html><html lang=\"zh-CN\"><head><meta charset=\"UTF-8\"><meta name=\"viewport\" content=\"width=device-width,initial-scale=1\"><title>"
                + status + " " + reason + "</title>");
        pw.println("<style>");
        pw.println("*{margin:0;padding:0;box-sizing:border-box;}");
        pw.println("body{font-family:'Segoe UI',-apple-system,BlinkMacSystemFont,sans-serif;background:linear-gradient(135deg,#667eea,#764ba2);min-height:100vh;display:flex;align-items:center;justify-content:center;}");
        pw.println(".card{background:#fff;border-radius:16px;box-shadow:0 20px 60px rgba(0,0,0,.3);padding:60px 80px;text-align:center;max-width:500px;width:90%;}");
        pw.println(".code{font-size:96px;font-weight:800;background:linear-gradient(135deg,#667eea,#764ba2);-webkit-background-clip:text;-webkit-text-fill-color:transparent;background-clip:text;line-height:1.2;}");
        pw.println(".reason{font-size:20px;color:#333;margin:16px 0 24px;}");
        pw.println(".footer{margin-top:40px;padding-top:20px;border-top:1px solid #eee;color:#999;font-size:12px;}");
        pw.println(".footer .brand{font-weight:600;background:linear-gradient(135deg,#667eea,#764ba2);-webkit-background-clip:text;-webkit-text-fill-color:transparent;background-clip:text;}");
        pw.println("</style></head><body>");
        pw.println("<div class=\"card\">");
        pw.println("<div class=\"code\">" + status + "</div>");
        // The reason phrase is written unescaped; only the exception message below is
        // HTML-escaped.
        pw.println("<div class=\"reason\">" + reason + "</div>");
        if (exception != null) {
            String msg = exception.getMessage();
            if (msg != null) {
                pw.println("<p style=\"color:#999;font-size:13px;word-break:break-all;\">" + escapeHtml(msg) + "</p>");
            }
        }
        pw.println("<div class=\"footer\">Powered by <span class=\"brand\">Tiangong " + TiangongVersion.VERSION + "</span></div>");
        pw.println("</div></body></html>");
        pw.flush();
        byte[] html = sw.toString().getBytes(StandardCharsets.UTF_8);

        // This writer does not set the status; the response already carries it, because
        // applyErrorPageIfNeeded read the status from the response.
        response.setContentType("text/html;charset=UTF-8");
        response.setContentLength(html.length);
        response.getOutputStream().write(html);
        response.flushBuffer();
    }

    private static String escapeHtml(String text) {
        if (text == null) {
            return "";
        }
        // & is replaced first, so the entities produced by later replacements are not escaped
        // again.
        return text.replace("&", "&amp;")
                .replace("<", "&lt;")
                .replace(">", "&gt;")
                .replace("\"", "&quot;")
                .replace("'", "&#39;");
    }

    @Override
    public void exceptionCaught(ChannelHandlerContext ctx, Throwable cause) {
        // Client disconnects are logged at warn level with only the message; anything else is
        // logged with its stack trace.
        if (isClientDisconnect(cause)) {
            log.warn("Client disconnected: {}", cause.getMessage());
        } else {
            log.error("Connector exception", cause);
        }
        // A 500 is attempted only while the channel is still active; sendSimpleError closes the
        // channel afterwards.
        if (ctx.channel().isActive()) {
            sendSimpleError(ctx, HttpResponseStatus.INTERNAL_SERVER_ERROR, "Internal Server Error");
        }
    }

    private boolean isClientDisconnect(Throwable cause) {
        if (cause == null) return false;
        String message = cause.getMessage();
        if (message != null) {
            String lower = message.toLowerCase();
            // Matching is case-insensitive on the message text, against the English phrases or the
            // listed Chinese phrase.
            if (lower.contains("connection reset")
                    || lower.contains("broken pipe")
                    || lower.contains("connection timed out")
                    || lower.contains("connection reset by peer")
                    || lower.contains("远程主机强迫关闭了一个现有的连接")) {
                return true;
            }
        }
        // Walks the cause chain until a match or a null cause. For example, an exception wrapping
        // an IOException with message "Broken pipe" counts as a disconnect.
        return isClientDisconnect(cause.getCause());
    }

    private void sendSimpleError(ChannelHandlerContext ctx, HttpResponseStatus status, String message) {
        String body = status.code() + " " + status.reasonPhrase() + ": " + message;
        FullHttpResponse response = new DefaultFullHttpResponse(
                HttpVersion.HTTP_1_1, status,
                Unpooled.copiedBuffer(body.getBytes(StandardCharsets.UTF_8))
        );
        response.headers().set(HttpHeaderNames.CONTENT_TYPE, "text/plain; charset=UTF-8");
        response.headers().setInt(HttpHeaderNames.CONTENT_LENGTH, response.content().readableBytes());
        // HTTP/2 forbids connection-specific headers such as Connection, so this header is set
        // only for HTTP/1.x. The channel is closed after the write in both cases.
        if (!isHttp2Connection(ctx)) {
            response.headers().set(HttpHeaderNames.CONNECTION, HttpHeaderValues.CLOSE);
        }
        ctx.writeAndFlush(response).addListener(ChannelFutureListener.CLOSE);
    }

    private boolean isHttp2Connection(ChannelHandlerContext ctx) {
        // An HTTP/2 connection is recognised by any pipeline handler name that begins with
        // "http2".
        return ctx.pipeline().names().stream().anyMatch(n -> n.startsWith("http2"));
    }
}
