package tech.evronor.nif.support.tiangong.connector;

import io.netty.buffer.ByteBuf;
import io.netty.buffer.Unpooled;
import io.netty.channel.ChannelHandlerContext;
import io.netty.handler.codec.DateFormatter;
import io.netty.handler.codec.http.HttpResponseStatus;
import io.netty.handler.codec.http2.DefaultHttp2DataFrame;
import io.netty.handler.codec.http2.DefaultHttp2Headers;
import io.netty.handler.codec.http2.DefaultHttp2HeadersFrame;
import io.netty.handler.codec.http2.Http2Headers;

import jakarta.servlet.ServletOutputStream;
import jakarta.servlet.WriteListener;
import jakarta.servlet.http.Cookie;
import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpSession;

import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;

import tech.evronor.nif.support.tiangong.servlet.BufferedHttpServletResponse;
import tech.evronor.nif.support.tiangong.servlet.TiangongHttpServletResponse;

/**
 * The body is kept in memory and sent after one HEADERS frame in a DATA frame on flushBuffer(),
 * which leaves the stream open, and on the final flush(), which ends it. Header names are stored
 * lowercase.
 */
public class Http2ServletResponseAdapter implements BufferedHttpServletResponse {
    private static final String CONTENT_TYPE = "content-type";
    private static final String CONTENT_LENGTH = "content-length";
    
    private final ChannelHandlerContext ctx;
    private final Http2Headers headers = new DefaultHttp2Headers();
    /**
     * Cookies are kept apart from headers and appended only when the headers are committed.
     */
    private final List<String[]> cookies = new ArrayList<>();
    private int status = 200;
    private String contentType;
    private String characterEncoding = "UTF-8";
    /**
     * -1 means no length has been set. The value is only stored; commitHeaders emits no
     * content-length header.
     */
    private long contentLength = -1;
    private boolean committed;
    private ByteBuf bodyBuffer;
    private ServletOutputStreamAdapter outputStream;
    private PrintWriter writer;
    private Locale locale = Locale.getDefault();
    private boolean hasBodyWritten;
    private long writtenBytes = 0;
    /** 关联的服务端请求，用于生成 URL 重写所需的 jsessionid；需在发送响应前通过 {@link #setRequest} 注入。 */
    private HttpServletRequest request;

    public Http2ServletResponseAdapter(ChannelHandlerContext ctx) {
        this.ctx = ctx;
    }

    @Override
    public void addCookie(Cookie cookie) {
        // Same Set-Cookie form as the HTTP/1.1 response
        cookies.add(new String[]{"Set-Cookie", TiangongHttpServletResponse.setCookieValue(cookie, null)});
    }

    @Override
    public boolean containsHeader(String name) {
        // HTTP/2 headers 键要求小写，先按原名查，再回退为小写查
        return headers.contains(name) || headers.contains(name.toLowerCase());
    }

    /**
     * 注入关联的 HTTP 请求，用于在 {@link #encodeURL} / {@link #encodeRedirectURL} 中为无 Cookie
     * 客户端补写 jsessionid。
     */
    public void setRequest(HttpServletRequest request) {
        this.request = request;
    }

    @Override
    public String encodeURL(String url) {
        return encodeSessionId(url);
    }

    @Override
    public String encodeRedirectURL(String url) {
        return encodeSessionId(url);
    }

    /**
     * The session id is added only when a session exists, the client did not send its id in a
     * cookie and the URL has none yet. Any "#fragment" is kept at the end.
     */
    private String encodeSessionId(String url) {
        if (request == null || url == null) {
            return url;
        }
        HttpSession session = request.getSession(false);
        if (session == null) {
            return url;
        }
        if (request.isRequestedSessionIdFromCookie()) {
            return url;
        }
        if (url.contains("jsessionid")) {
            return url;
        }
        String sessionId = session.getId();
        if (sessionId == null || sessionId.isEmpty()) {
            return url;
        }
        int hashIdx = url.indexOf('#');
        String anchor = "";
        String urlPart = url;
        if (hashIdx >= 0) {
            anchor = url.substring(hashIdx);
            urlPart = url.substring(0, hashIdx);
        }
        // "/a#top" becomes "/a;jsessionid=ID#top", and "/a?x=1" becomes "/a?x=1&jsessionid=ID".
        String separator = urlPart.contains("?") ? "&" : ";";
        return urlPart + separator + "jsessionid=" + sessionId + anchor;
    }

    @Override
    public void sendError(int sc, String msg) throws IOException {
        // Once the response is committed, sendError does nothing and throws nothing.
        if (committed) {
            return;
        }
        // 通过 setStatus 设置状态码
        setStatus(sc, msg);
        // As over HTTP/1.1, any buffered body, text still held by the writer included, is dropped
        // but headers and cookies are kept. The response is not committed here, so the error page
        // can still write the body. The message is left for it in a request attribute.
        resetBuffer();
        if (msg != null && request != null) {
            request.setAttribute("jakarta.servlet.error.message", msg);
        }
    }

    @Override
    public void sendError(int sc) throws IOException {
        // As over HTTP/1.1, no message: the error page takes the one of the exception it resolved.
        sendError(sc, null);
    }

    @Override
    public void sendRedirect(String location) throws IOException {
        if (committed) {
            return;
        }
        setStatus(HttpResponseStatus.FOUND.code());
        headers.set("location", location);
        // As sendRedirect(location) clears the buffer, the pending body is dropped before the
        // empty final frame.
        resetBuffer();
        commitHeaders();
        writeBody(Unpooled.EMPTY_BUFFER);
        committed = true;
    }

    @Override
    public void sendRedirect(String location, int sc, boolean clearBuffer) throws IOException {
        if (committed) {
            return;
        }
        setStatus(sc);
        headers.set("location", location);
        // Only with clearBuffer is the pending body, text still held by the writer included,
        // dropped before the empty final frame.
        if (clearBuffer) {
            resetBuffer();
        }
        commitHeaders();
        writeBody(Unpooled.EMPTY_BUFFER);
        committed = true;
    }

    @Override
    public void setDateHeader(String name, long date) {
        // HTTP-date (IMF-fixdate), e.g. 0 gives "Thu, 01 Jan 1970 00:00:00 GMT".
        setHeader(name, DateFormatter.format(new Date(date)));
    }

    @Override
    public void addDateHeader(String name, long date) {
        addHeader(name, DateFormatter.format(new Date(date)));
    }

    @Override
    public void setHeader(String name, String value) {
        // A null value removes the header. Content type and length are fields, so they are reset
        // instead.
        if (value == null) {
            // value 为 null 时，视为删除该头
            if (name.equalsIgnoreCase(CONTENT_TYPE)) {
                contentType = null;
            } else if (name.equalsIgnoreCase(CONTENT_LENGTH)) {
                contentLength = -1;
            } else {
                headers.remove(name.toLowerCase());
            }
            return;
        }
        if (name.equalsIgnoreCase(CONTENT_TYPE)) {
            this.contentType = value;
        } else if (name.equalsIgnoreCase(CONTENT_LENGTH)) {
            try {
                this.contentLength = Long.parseLong(value);
            } catch (NumberFormatException ignored) {
                // 非数字 Content-Length 直接忽略
            }
        } else {
            // HTTP/2 headers 名称统一小写
            headers.set(name.toLowerCase(), value);
        }
    }

    @Override
    public void addHeader(String name, String value) {
        // Servlet 规范允许 addHeader 重复同名头
        if (value == null) {
            return;
        }
        // Names starting with ":" are dropped so a caller cannot add pseudo-headers.
        if (name.equalsIgnoreCase("set-cookie")) {
            // Set-Cookie 单独存到 cookies 列表，提交响应头时再写入
            cookies.add(new String[]{name, value});
        } else if (!name.startsWith(":")) {
            headers.add(name.toLowerCase(), value);
        }
    }

    @Override
    public void setIntHeader(String name, int value) {
        setHeader(name, Integer.toString(value));
    }

    @Override
    public void addIntHeader(String name, int value) {
        addHeader(name, Integer.toString(value));
    }

    @Override
    public void setStatus(int sc) {
        setStatus(sc, HttpResponseStatus.valueOf(sc).reasonPhrase());
    }

    public void setStatus(int sc, String sm) {
        // The status message is ignored; HTTP/2 carries no reason phrase.
        this.status = sc;
    }

    public int getStatus() {
        return status;
    }

    public long getWrittenBytes() {
        return writtenBytes;
    }

    @Override
    public String getHeader(String name) {
        CharSequence v = headers.get(name.toLowerCase());
        return v != null ? v.toString() : null;
    }

    @Override
    public Collection<String> getHeaders(String name) {
        List<String> result = new ArrayList<>();
        for (CharSequence cs : headers.getAll(name.toLowerCase())) {
            result.add(cs.toString());
        }
        return result;
    }

    @Override
    public Collection<String> getHeaderNames() {
        Set<String> names = new LinkedHashSet<>();
        for (CharSequence name : headers.names()) {
            names.add(name.toString());
        }
        return names;
    }

    @Override
    public String getCharacterEncoding() {
        return characterEncoding;
    }

    @Override
    public String getContentType() {
        return contentType;
    }

    @Override
    public ServletOutputStream getOutputStream() throws IOException {
        if (writer != null) {
            throw new IllegalStateException("getWriter() has already been called");
        }
        if (outputStream == null) {
            outputStream = new ServletOutputStreamAdapter();
        }
        return outputStream;
    }

    @Override
    public PrintWriter getWriter() throws IOException {
        if (outputStream != null) {
            throw new IllegalStateException("getOutputStream() has already been called");
        }
        if (writer == null) {
            // The writer wraps a stream of its own, so outputStream stays unset and getWriter()
            // may be called again. The encoding is fixed when the writer is created.
            writer = new PrintWriter(new OutputStreamWriter(new ServletOutputStreamAdapter(), characterEncoding));
        }
        return writer;
    }

    @Override
    public void setCharacterEncoding(String charset) {
        if (!committed) {
            this.characterEncoding = charset;
        }
    }

    @Override
    public void setContentLength(int len) {
        setContentLengthLong(len);
    }

    @Override
    public void setContentLengthLong(long len) {
        this.contentLength = len;
    }

    @Override
    public void setContentType(String type) {
        this.contentType = type;
    }

    @Override
    public void setBufferSize(int size) {
        // Body buffer is dynamic, size is advisory
    }

    @Override
    public int getBufferSize() {
        // This returns the bytes pending, not a capacity.
        return bodyBuffer != null ? bodyBuffer.readableBytes() : 0;
    }

    /**
     * Whether body bytes are buffered and not yet sent, including those still in the writer.
     */
    @Override
    public boolean hasContent() {
        if (writer != null) {
            writer.flush();
        }
        return bodyBuffer != null && bodyBuffer.isReadable();
    }

    @Override
    public void flushBuffer() throws IOException {
        // The body so far goes out in a DATA frame that leaves the stream open; the final flush()
        // ends it.
        writePending(false);
        ctx.flush();
    }

    @Override
    public void reset() {
        resetBuffer();
        status = 200;
        contentType = null;
        characterEncoding = "UTF-8";
        contentLength = -1;
        headers.clear();
        cookies.clear();
    }

    @Override
    public void resetBuffer() {
        if (committed) {
            throw new IllegalStateException("Response already committed");
        }
        if (writer != null) {
            writer.flush();
        }
        if (bodyBuffer != null) {
            // The pooled buffer is released; a later write allocates a new one.
            bodyBuffer.release();
            bodyBuffer = null;
        }
        // The new body, e.g. an error page's, may use either the writer or the output stream.
        writer = null;
        outputStream = null;
    }

    @Override
    public boolean isCommitted() {
        return committed;
    }

    @Override
    public void setLocale(Locale loc) {
        if (!committed) {
            this.locale = loc;
        }
    }

    @Override
    public Locale getLocale() {
        return locale;
    }

    // Tiangong-specific: flush response to channel and end the stream
    public void flush() {
        if (writePending(true)) {
            hasBodyWritten = true;
        } else if (!hasBodyWritten) {
            // No body: end the stream with an empty DATA frame
            ctx.write(new DefaultHttp2DataFrame(true));
            hasBodyWritten = true;
        }
        ctx.flush();
    }

    /**
     * Commits the headers once, then hands the pending body to the channel in one DATA frame;
     * returns whether there was a body to send.
     */
    private boolean writePending(boolean endStream) {
        // The writer is flushed first so its bytes reach bodyBuffer before it is sent.
        if (writer != null) {
            writer.flush();
        }
        if (!committed) {
            commitHeaders();
            committed = true;
        }
        if (bodyBuffer == null || !bodyBuffer.isReadable()) {
            return false;
        }
        // writtenBytes counts body bytes only, not headers.
        writtenBytes += bodyBuffer.readableBytes();
        ctx.write(new DefaultHttp2DataFrame(bodyBuffer, endStream));
        bodyBuffer = null;
        return true;
    }

    private void commitHeaders() {
        headers.status(Integer.toString(status));
        if (contentType != null) {
            String ct = contentType;
            if (ct.toLowerCase().startsWith("text/") && !ct.contains("charset")) {
                ct = ct + "; charset=" + characterEncoding;
            }
            headers.set(CONTENT_TYPE, ct);
        }

        for (String[] cookie : cookies) {
            headers.add(cookie[0].toLowerCase(), cookie[1]);
        }

        // End-of-stream is false because a DATA frame always follows to close the stream.
        DefaultHttp2HeadersFrame frame = new DefaultHttp2HeadersFrame(headers, false);
        ctx.write(frame);
    }

    private void writeBody(ByteBuf body) {
        writtenBytes += body.readableBytes();
        ctx.write(new DefaultHttp2DataFrame(body, true));
        hasBodyWritten = true;
    }

    private class ServletOutputStreamAdapter extends ServletOutputStream {
        private void ensureBodyBuffer() {
            if (bodyBuffer == null) {
                // This buffer comes from the channel allocator and is released by flush,
                // resetBuffer (also through reset, sendError and a clearing redirect), or handed
                // to the channel by flushBuffer.
                bodyBuffer = ctx.alloc().buffer();
            }
        }

        @Override
        public void write(int b) throws IOException {
            ensureBodyBuffer();
            bodyBuffer.writeByte(b);
        }

        @Override
        public void write(byte[] b, int off, int len) throws IOException {
            ensureBodyBuffer();
            bodyBuffer.writeBytes(b, off, len);
        }

        @Override
        public boolean isReady() {
            // Always ready, since writes only append to the in-memory buffer.
            return true;
        }

        @Override
        public void setWriteListener(WriteListener writeListener) {
            // Writes are buffered synchronously; the listener is not used
        }
    }
}
