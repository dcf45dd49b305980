package tech.evronor.nif.support.tiangong.servlet;

import io.netty.buffer.ByteBuf;
import io.netty.buffer.ByteBufOutputStream;
import io.netty.buffer.Unpooled;
import io.netty.channel.ChannelHandlerContext;
import io.netty.channel.DefaultFileRegion;
import io.netty.handler.codec.DateFormatter;
import io.netty.handler.codec.http.DefaultHttpContent;
import io.netty.handler.codec.http.DefaultHttpResponse;
import io.netty.handler.codec.http.HttpHeaderNames;
import io.netty.handler.codec.http.HttpHeaderValues;
import io.netty.handler.codec.http.HttpResponseStatus;
import io.netty.handler.codec.http.HttpVersion;
import io.netty.handler.codec.http.LastHttpContent;
import io.netty.handler.ssl.SslHandler;

import jakarta.servlet.ServletOutputStream;
import jakarta.servlet.http.Cookie;
import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;
import jakarta.servlet.http.HttpSession;

import java.io.IOException;
import java.io.PrintWriter;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.function.Consumer;
import java.util.function.Supplier;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Tiangong implementation of HttpServletResponse.
 * Uses a temporary ByteBuf to accumulate content, allowing setContentLength to be called before body write.
 * When Content-Length is not set explicitly, uses chunked transfer encoding to enable HTTP connection reuse.
 */
public class TiangongHttpServletResponse implements BufferedHttpServletResponse {
    private static final Logger log = LoggerFactory.getLogger(TiangongHttpServletResponse.class);

    /** Cookie attributes written from the cookie's own getters, in lower case. */
    private static final List<String> STANDARD_COOKIE_ATTRIBUTES =
            List.of("path", "domain", "max-age", "secure", "httponly", "comment");

    /**
     * Backpressure polls every 10 ms and stops after 5000 ms, which is at most 500 sleeps per
     * wait. After that the write goes ahead even if the channel is still not writable.
     */
    private static final int BACKPRESSURE_WAIT_MS = 10;
    private static final int BACKPRESSURE_MAX_WAIT_MS = 5000;

    private final ChannelHandlerContext ctx;
    private int status = HttpServletResponse.SC_OK;
    private HttpServletRequest request;

    public void setRequest(HttpServletRequest request) {
        this.request = request;
    }

    /**
     * Returns the total number of body bytes written to this response.
     */
    public long getWrittenBytes() {
        return writtenBytes;
    }

    private long writtenBytes = 0;
    /** Optional hook called when finish() completes (used for async dispatch) */
    private Consumer<TiangongHttpServletResponse> finishHook;

    /**
     * Sets a hook to be called when the response is finished.
     * Used by async dispatch to notify the async context.
     */
    public void setFinishHook(Consumer<TiangongHttpServletResponse> hook) {
        this.finishHook = hook;
    }
    private final Map<String, List<String>> headers = new LinkedHashMap<>();
    private final List<String> cookies = new ArrayList<>();
    /**
     * Holds the body until flush() or finish(), so headers such as Content-Length can still be
     * changed after the servlet has started writing. The buffer is unpooled and grows as needed.
     */
    private final ByteBuf outputBuffer = Unpooled.buffer();
    private PrintWriter writer;
    private boolean committed = false;
    private boolean headerSent = false;
    private String characterEncoding = "UTF-8";
    private String contentType;
    /**
     * A value of -1 means no length was declared. sendHeaders() then falls back to a
     * Content-Length header or to chunked encoding.
     */
    private long contentLength = -1;
    private boolean usingWriter = false;
    private boolean usingOutputStream = false;

    private boolean closed = false;

    /**
     * Cached result of the HTTP/2 check for this channel.
     */
    private Boolean isHttp2 = null;

    /**
     * Decided on the first call from the pipeline handler names and cached for the life of this
     * response. Handlers added to the pipeline later do not change the result.
     */
    private boolean isHttp2Connection() {
        if (isHttp2 != null) {
            return isHttp2;
        }
        isHttp2 = ctx.pipeline().names().stream()
                .anyMatch(n -> n.startsWith("http2"));
        return isHttp2;
    }

    /**
     * Create a response object and initialize the underlying Netty channel context
     *
     * @param ctx Netty channel handler context
     */
    public TiangongHttpServletResponse(ChannelHandlerContext ctx) {
        this.ctx = ctx;
    }

    /**
     * {@inheritDoc}
     * Add a Cookie to the response
     */
    @Override
    public void addCookie(Cookie cookie) {
        addCookie(cookie, null);
    }

    /**
     * Add a cookie to the response with extra attributes (e.g., SameSite).
     */
    public void addCookie(Cookie cookie, Map<String, String> extraAttributes) {
        cookies.add(setCookieValue(cookie, extraAttributes));
    }

    /**
     * Set-Cookie 头的值（HTTP/1.1 与 HTTP/2 响应共用）。
     */
    public static String setCookieValue(Cookie cookie, Map<String, String> extraAttributes) {
        StringBuilder sb = new StringBuilder();
        // Name and value are written as given, with no quoting or escaping.
        sb.append(cookie.getName()).append("=").append(cookie.getValue());

        if (cookie.getPath() != null) {
            sb.append("; Path=").append(cookie.getPath());
        }
        if (cookie.getDomain() != null) {
            sb.append("; Domain=").append(cookie.getDomain());
        }
        // A negative Max-Age leaves the attribute out, so the browser treats it as a session
        // cookie. Zero is written, which tells the browser to delete the cookie.
        if (cookie.getMaxAge() >= 0) {
            sb.append("; Max-Age=").append(cookie.getMaxAge());
        }
        if (cookie.getSecure()) {
            sb.append("; Secure");
        }
        if (cookie.isHttpOnly()) {
            sb.append("; HttpOnly");
        }
        // Other attributes set on the cookie itself (e.g., SameSite) follow the standard ones.
        for (Map.Entry<String, String> e : cookie.getAttributes().entrySet()) {
            if (!STANDARD_COOKIE_ATTRIBUTES.contains(e.getKey().toLowerCase(Locale.ROOT))) {
                sb.append("; ").append(e.getKey()).append('=').append(e.getValue());
            }
        }

        // Add extra attributes (e.g., SameSite)
        if (extraAttributes != null) {
            for (Map.Entry<String, String> e : extraAttributes.entrySet()) {
                // Extra attributes come after the standard ones, in the map's iteration order,
                // each written as key=value.
                sb.append("; ").append(e.getKey()).append('=').append(e.getValue());
            }
        }

        return sb.toString();
    }

    /**
     * {@inheritDoc}
     * Checks whether the specified response header has been set
     */
    @Override
    public boolean containsHeader(String name) {
        return headers.containsKey(name);
    }

    /**
     * {@inheritDoc}
     * Encodes the URL to include a session ID.
     */
    @Override
    public String encodeURL(String url) {
        return encodeSessionId(url);
    }

    /**
     * {@inheritDoc}
     * Encodes the redirect URL to include a session ID.
     */
    @Override
    public String encodeRedirectURL(String url) {
        return encodeSessionId(url);
    }

    /**
     * Encode session ID in the URL.
     * Only encodes when a session exists and the session ID was
     * not received via cookie (i.e., not requestedSessionIdFromCookie).
     */
    private String encodeSessionId(String url) {
        if (request == null || url == null) {
            return url;
        }

        // Do not encode absolute URLs (with scheme)
        if (url.startsWith("http://") || url.startsWith("https://")) {
            return url;
        }

        HttpSession session = request.getSession(false);
        if (session == null) {
            return url;
        }

        // If the session ID was sent via cookie, no need to encode in URL
        if (request.isRequestedSessionIdFromCookie()) {
            return url;
        }

        // Check if jsessionid is already in the URL
        if (url.contains("jsessionid")) {
            return url;
        }

        String sessionId = session.getId();
        if (sessionId == null || sessionId.isEmpty()) {
            return url;
        }

        // Insert jsessionid before the fragment (#) if it exists;
        // use '&' when a query string (?) is present, ';' otherwise
        int hashIdx = url.indexOf('#');
        String anchor = "";
        String urlPart = url;
        if (hashIdx >= 0) {
            anchor = url.substring(hashIdx);
            urlPart = url.substring(0, hashIdx);
        }

        String separator = urlPart.contains("?") ? "&" : ";";
        return urlPart + separator + "jsessionid=" + sessionId + anchor;
    }

    /**
     * {@inheritDoc}
     * Sends an error response to the client with optional error message
     */
    @Override
    public void sendError(int sc, String msg) throws IOException {
        if (committed) {
            throw new IllegalStateException("Response already committed");
        }
        this.status = sc;
        // Drops any buffered body, text still held by the writer included, but keeps headers and
        // cookies. The response is not marked committed here, so an error page can still write the
        // body. The message is left for it in a request attribute.
        resetBuffer();
        if (msg != null && this.request != null) {
            this.request.setAttribute("jakarta.servlet.error.message", msg);
        }
    }

    /**
     * {@inheritDoc}
     * Sends an error response to the client with specified status code
     */
    @Override
    public void sendError(int sc) throws IOException {
        sendError(sc, null);
    }

    /**
     * {@inheritDoc}
     * Sends a redirect to the specified location with the given status and optional buffer clearing
     */
    @Override
    public void sendRedirect(String location, int sc, boolean clearBuffer) throws IOException {
        if (committed) {
            throw new IllegalStateException("Response already committed");
        }
        this.status = sc;
        // The session id is added before the non-ASCII encoding below, so the id ends up inside
        // the encoded Location.
        String encodedLocation = encodeRedirectURL(location);

        // Apply URL encoding for redirect location
        if (encodedLocation != null && needsUrlEncoding(encodedLocation)) {
            // Only the UTF-8 bytes of non-ASCII characters and the characters a URL cannot hold
            // (spaces, quotes, ...) are escaped. '#', ';', '%' escapes and the other URL
            // characters stay as given.
            StringBuilder escaped = new StringBuilder();
            for (byte b : encodedLocation.getBytes(StandardCharsets.UTF_8)) {
                escaped.append(b > ' ' && b < 127 && "\"<>\\^`{|}".indexOf(b) < 0
                        ? String.valueOf((char) b) : String.format("%%%02X", b & 0xFF));
            }
            encodedLocation = escaped.toString();
        }

        setHeader("Location", encodedLocation);
        if (clearBuffer) {
            outputBuffer.clear();
        }
        // Marks the response committed before anything is written. From here on setStatus,
        // setContentType and setContentLength are ignored. The Location header goes out on the
        // next flush() or finish().
        this.committed = true;
    }

    /**
     * Checks if a URL needs encoding (contains non-ASCII characters).
     */
    private boolean needsUrlEncoding(String url) {
        // Only characters above 127 trigger encoding. A URL that is pure ASCII, spaces included,
        // is passed through as is.
        if (url == null || url.isEmpty()) {
            return false;
        }
        for (int i = 0; i < url.length(); i++) {
            char c = url.charAt(i);
            // Non-ASCII characters need encoding
            if (c > 127) {
                return true;
            }
        }
        return false;
    }

    /**
     * {@inheritDoc}
     * Sets a date header with the given name and date value
     */
    @Override
    public void setDateHeader(String name, long date) {
        // HTTP-date (IMF-fixdate), e.g. 0 gives "Thu, 01 Jan 1970 00:00:00 GMT".
        setHeader(name, DateFormatter.format(new Date(date)));
    }

    /**
     * {@inheritDoc}
     * Adds a date header with the given name and date value
     */
    @Override
    public void addDateHeader(String name, long date) {
        addHeader(name, DateFormatter.format(new Date(date)));
    }

    /**
     * {@inheritDoc}
     * Sets a response header with the given name and value
     */
    @Override
    public void setHeader(String name, String value) {
        // Replaces every earlier value for this name. Keys are compared case-sensitively, so
        // "content-type" and "Content-Type" are stored as separate entries. Insertion order
        // becomes the order on the wire.
        List<String> values = new ArrayList<>();
        values.add(value);
        headers.put(name, values);
    }

    /**
     * {@inheritDoc}
     * Adds a response header with the given name and value
     */
    @Override
    public void addHeader(String name, String value) {
        headers.computeIfAbsent(name, k -> new ArrayList<>()).add(value);
    }

    /**
     * {@inheritDoc}
     * Sets an integer-valued header with the given name and value
     */
    @Override
    public void setIntHeader(String name, int value) {
        setHeader(name, String.valueOf(value));
    }

    /**
     * {@inheritDoc}
     * Adds an integer-valued header with the given name and value
     */
    @Override
    public void addIntHeader(String name, int value) {
        addHeader(name, String.valueOf(value));
    }

    /**
     * {@inheritDoc}
     * Sets the HTTP status code for this response
     */
    @Override
    public void setStatus(int sc) {
        // After commit the change is dropped silently rather than rejected.
        if (committed) {
            return; // Ignore if response is already committed
        }
        this.status = sc;
    }

    /**
     * {@inheritDoc}
     * Gets the current HTTP status code of this response
     */
    @Override
    public int getStatus() {
        return status;
    }

    /**
     * {@inheritDoc}
     * Gets the value of the specified header
     */
    @Override
    public String getHeader(String name) {
        List<String> values = headers.get(name);
        return values != null && !values.isEmpty() ? values.get(0) : null;
    }

    /**
     * {@inheritDoc}
     * Gets all values for the specified header
     */
    @Override
    public Collection<String> getHeaders(String name) {
        return headers.getOrDefault(name, Collections.emptyList());
    }

    /**
     * {@inheritDoc}
     * Gets a collection of all header names
     */
    @Override
    public Collection<String> getHeaderNames() {
        return headers.keySet();
    }

    /**
     * {@inheritDoc}
     * Gets the character encoding of this response
     */
    @Override
    public String getCharacterEncoding() {
        return characterEncoding;
    }

    /**
     * {@inheritDoc}
     * Gets the content type of this response
     */
    @Override
    public String getContentType() {
        return contentType;
    }

    /**
     * {@inheritDoc}
     * Sets the character encoding for this response
     */
    @Override
    public void setCharacterEncoding(String charset) {
        if (committed) {
            return; // Ignore if response is already committed
        }
        this.characterEncoding = charset;
    }

    /**
     * {@inheritDoc}
     * Sets the content length for this response
     */
    @Override
    public void setContentLength(int len) {
        setContentLengthLong(len);
    }

    /**
     * {@inheritDoc}
     * Sets the content length (long) for this response
     */
    @Override
    public void setContentLengthLong(long len) {
        if (committed) {
            return; // Ignore if response is already committed
        }
        this.contentLength = len;
    }

    /**
     * {@inheritDoc}
     * Sets the content type for this response and optionally extracts charset
     */
    @Override
    public void setContentType(String type) {
        if (committed) {
            return; // Ignore if response is already committed
        }
        this.contentType = type;
        // Parse charset from content type if present
        if (type != null && type.contains("charset=")) {
            int idx = type.indexOf("charset=");
            // Takes the text after "charset=" up to the next ';'. Example: "text/html;
            // charset=ISO-8859-1; q=1" gives "ISO-8859-1". The match is case-sensitive.
            this.characterEncoding = type.substring(idx + 8).split(";")[0].trim();
        }
    }

    /**
     * {@inheritDoc}
     * Sets the buffer size (no-op as buffer size grows as needed)
     */
    @Override
    public void setBufferSize(int size) {
        // Buffer size is dynamic, so this is a no-op
    }

    /**
     * {@inheritDoc}
     * Gets the buffer size used for the response body
     */
    @Override
    public int getBufferSize() {
        // Reports the current capacity, which grows as content is written, so the value can change
        // between calls.
        return outputBuffer.capacity();
    }
    /**
     * Checks if the response buffer contains any data, including text still held by the writer
     */
    public boolean hasContent() {
        if (writer != null) {
            writer.flush();
        }
        return outputBuffer.readableBytes() > 0 ;
    }

    /**
     * {@inheritDoc}
     * Flushes the response buffer and marks the response as committed
     */
    @Override
    public void flushBuffer() throws IOException {
        committed = true;
        flush();
    }

    /**
     * {@inheritDoc}
     * Resets the response buffer, clearing any accumulated content and text pending in the writer
     */
    @Override
    public void resetBuffer() {
        if (committed) {
            throw new IllegalStateException("Response already committed");
        }
        if (writer != null) {
            writer.flush();
        }
        outputBuffer.clear();
        // The new body, e.g. an error page's, may use either the writer or the output stream.
        this.usingWriter = false;
        this.usingOutputStream = false;
    }

    /**
     * {@inheritDoc}
     * Checks if the response has been committed
     */
    @Override
    public boolean isCommitted() {
        return committed;
    }

    /**
     * {@inheritDoc}
     * Resets the response to its initial state
     */
    @Override
    public void reset() {
        resetBuffer();
        headers.clear();
        cookies.clear();
        this.contentType = null;
        this.contentLength = -1;
        this.status = HttpServletResponse.SC_OK;
        this.committed = false;
        this.headerSent = false;
        this.usingWriter = false;
        this.usingOutputStream = false;
        this.closed = false;
    }

    private Locale locale = Locale.getDefault();


    /**
     * {@inheritDoc}
     * Sets the locale for this response
     */
    @Override
    public void setLocale(Locale loc) {
        this.locale = loc;
        // The locale is always stored, but Content-Language is set only before commit.
        if (loc != null && !committed) {
            setHeader(HttpHeaderNames.CONTENT_LANGUAGE.toString(), loc.toLanguageTag());
        }
    }


    /**
     * {@inheritDoc}
     * Gets the current locale for this response
     */
    @Override
    public Locale getLocale() {
        return this.locale;
    }

    /**
     * {@inheritDoc}
     * Gets the output stream for writing binary response data
     */
    @Override
    public ServletOutputStream getOutputStream() throws IOException {
        if (usingWriter) {
            throw new IllegalStateException("getWriter() has already been called");
        }
        usingOutputStream = true;
        // Each call returns a new stream, but all of them write into the same outputBuffer.
        return new TiangongServletOutputStream(outputBuffer);
    }

    /**
     * {@inheritDoc}
     * Gets the writer for writing text response data
     */
    @Override
    public PrintWriter getWriter() throws IOException {
        if (usingOutputStream) {
            throw new IllegalStateException("getOutputStream() has already been called");
        }
        // The writer is created once, using the encoding in effect at that moment. A later
        // setCharacterEncoding does not change how it encodes.
        if (writer == null) {
            usingWriter = true;
            writer = new PrintWriter(
                    new ByteBufOutputStream(outputBuffer),
                    true,
                    Charset.forName(characterEncoding)
            );
        }
        return writer;
    }

    /**
     * Sends response headers to the client.
     * Implements HTTP/1.1 persistent connection (keep-alive) semantics:
     * - If Transfer-Encoding is set, use chunked mode
     * - If Content-Length is set explicitly, use it
     * - If Content-Length header is set via setHeader/addHeader, use it
     * - Otherwise, use chunked transfer encoding
     * - Sets Connection: keep-alive (except on HTTP/2) so the caller can reuse the channel
     */
    private void sendHeaders() {

        // Headers are written once. Header, status or cookie changes made after the first flush
        // are never sent.
        if (headerSent) {
            return;
        }

        HttpResponseStatus httpStatus = HttpResponseStatus.valueOf(status);
        // Keep-alive is set explicitly below
        DefaultHttpResponse response = new DefaultHttpResponse(HttpVersion.HTTP_1_1, httpStatus);

        // Set application-specific headers
        for (Map.Entry<String, List<String>> entry : headers.entrySet()) {
            for (String value : entry.getValue()) {
                if (value != null) {
                    response.headers().add(entry.getKey(), value);
                }
            }
        }

        // Set Content-Type if not already set, appending the charset when missing
        if (contentType != null && !response.headers().contains(HttpHeaderNames.CONTENT_TYPE)) {
            response.headers().set(HttpHeaderNames.CONTENT_TYPE,
                    contentType.contains("charset=") ? contentType : contentType + "; charset=" + characterEncoding);
        } else if (contentType != null) {
            String existing = response.headers().get(HttpHeaderNames.CONTENT_TYPE);
            if (!existing.contains("charset=")) {
                response.headers().set(HttpHeaderNames.CONTENT_TYPE,
                        existing + "; charset=" + characterEncoding);
            }
        }

        // Check if application has set Content-Length via setHeader/addHeader
        String appContentLengthHeader = null;
        // The lookup uses this exact case, so a header stored as "content-length" is not seen
        // here. It is still copied through by the loop above.
        List<String> contentLengthHeaders = headers.get("Content-Length");
        if (contentLengthHeaders != null && !contentLengthHeaders.isEmpty()) {
            appContentLengthHeader = contentLengthHeaders.get(0);
        }

        // Check if application has set Transfer-Encoding (e.g. chunked via setHeader)
        boolean hasTransferEncoding = headers.get("Transfer-Encoding") != null
                && !headers.get("Transfer-Encoding").isEmpty();
        // Precedence order: a Transfer-Encoding header first, then setContentLength, then a
        // Content-Length header, and chunked otherwise. Content-Length is removed because a
        // message must not carry both headers.
        if (hasTransferEncoding) {
            // Application already set Transfer-Encoding, respect it
            log.debug("Using application-set Transfer-Encoding, buffer bytes: {}", outputBuffer.readableBytes());
            response.headers().set(HttpHeaderNames.TRANSFER_ENCODING, HttpHeaderValues.CHUNKED);
            response.headers().remove(HttpHeaderNames.CONTENT_LENGTH);
        } else if (contentLength >= 0) {
            // Use explicitly set Content-Length (via setContentLength/setContentLengthLong)
            log.debug("Using setContentLengthLong: {}, buffer bytes: {}", contentLength, outputBuffer.readableBytes());
            // The declared length is sent as is and is not checked against the number of bytes
            // actually written.
            response.headers().set(HttpHeaderNames.CONTENT_LENGTH, contentLength);
        } else if (appContentLengthHeader != null) {
            // Use Content-Length set via setHeader/addHeader
            log.debug("Using header Content-Length: {}, buffer bytes: {}", appContentLengthHeader, outputBuffer.readableBytes());
            response.headers().set(HttpHeaderNames.CONTENT_LENGTH, appContentLengthHeader);
        } else {
            // No Content-Length known; use chunked transfer encoding for HTTP/1.1
            log.debug("Using chunked transfer encoding, buffer bytes: {}", outputBuffer.readableBytes());
            response.headers().set(HttpHeaderNames.TRANSFER_ENCODING, HttpHeaderValues.CHUNKED);
        }

        // Add cookies
        for (String cookie : cookies) {
            response.headers().add(HttpHeaderNames.SET_COOKIE, cookie);
        }

        // Ensure keep-alive is set for HTTP/1.1 (do not close connection)
        // For HTTP/2 connections, skip Connection header (not allowed in HTTP/2)
        if (!isHttp2Connection()) {
            response.headers().set(HttpHeaderNames.CONNECTION, HttpHeaderValues.KEEP_ALIVE);
        }

        // write() without flush: the headers reach the socket together with the first flushed
        // content or the LastHttpContent.
        waitForWritable();
        ctx.write(response);
        headerSent = true;
    }

    /**
     * Backpressure: waits until the channel is writable, up to a timeout.
     * This prevents OOM when the response write rate exceeds the socket write rate.
     */
    private void waitForWritable() {
        long waited = 0;
        // The loop ends when the channel becomes writable or inactive. It blocks the calling
        // thread between polls.
        while (!ctx.channel().isWritable() && ctx.channel().isActive()) {
            if (waited >= BACKPRESSURE_MAX_WAIT_MS) {
                log.warn("Response backpressure: max wait {}ms reached", BACKPRESSURE_MAX_WAIT_MS);
                return;
            }
            try {
                Thread.sleep(BACKPRESSURE_WAIT_MS);
                waited += BACKPRESSURE_WAIT_MS;
            } catch (InterruptedException e) {
                // Restores the interrupt flag so the caller can still see it. The pending write is
                // then done without waiting.
                Thread.currentThread().interrupt();
                return;
            }
        }
    }

    /**
     * Flushes the response content to the client.
     * If Content-Length cannot be determined, uses chunked transfer encoding
     * so that the connection can be reused (HTTP keep-alive).
     */
    public void flush() {
        if (writer != null) {
            writer.flush();
        }

        int buffered = outputBuffer.readableBytes();

        if (!headerSent) {
            // The first flush commits the response, so later status and header setters are
            // ignored.
            committed = true;
            // sendHeaders uses the known Content-Length,
            // or chunked encoding so the connection can be reused.
            sendHeaders();
        }

        // With nothing buffered, no content is sent; finish() writes the LastHttpContent.
        if (buffered > 0) {
            waitForWritable();

            // Copying lets outputBuffer be cleared and reused while Netty owns and releases the
            // copy.
            ByteBuf data = outputBuffer.copy();
            outputBuffer.clear();

            // Track written bytes
            this.writtenBytes += buffered;

            // Use DefaultHttpContent (not LastHttpContent) since this is not the final flush.
            ctx.writeAndFlush(new DefaultHttpContent(data));
        }
    }

    /**
     * Finishes the response.
     * If headers have not been sent yet, sends them first using the known Content-Length,
     * or chunked transfer encoding so that the connection can be reused (HTTP keep-alive).
     * After finish(), the channel remains open for the next request.
     */
    public void finish() {
        // closed is set before any write, so a second call, including one from the finish hook,
        // does nothing.
        if (closed) {
            return;
        }
        closed = true;

        // Flush the PrintWriter so buffered writer data reaches outputBuffer
        if (writer != null) {
            writer.flush();
        }

        if (!headerSent) {
            // sendHeaders uses the known Content-Length,
            // or chunked encoding so the connection can be reused.
            sendHeaders();
        }

        // Write any remaining buffer data as a chunk before the terminating LastHttpContent.
        // This is needed when PrintWriter has buffered data that was never explicitly flushed.
        int remaining = outputBuffer.readableBytes();
        if (remaining > 0) {
            waitForWritable();
            ByteBuf data = outputBuffer.copy();
            outputBuffer.clear();
            this.writtenBytes += remaining;
            ctx.writeAndFlush(new DefaultHttpContent(data));
        }

        // Send the terminating empty LastHttpContent
        ctx.writeAndFlush(LastHttpContent.EMPTY_LAST_CONTENT);

        // Notify finish hook (e.g., for async dispatch)
        if (finishHook != null) {
            try {
                // Exceptions from the hook are logged, not rethrown, so that they cannot escape
                // after the response has already gone out.
                finishHook.accept(this);
            } catch (Exception e) {
                log.warn("Response finish hook failed", e);
            }
        }
    }


    /**
     * Sets a supplier for trailer fields.
     * Trailer fields are headers sent after the response body.
     * The supplier is currently ignored; trailer fields are not sent.
     *
     * @param supplier the trailer fields supplier
     */
    public void setTrailerFields(Supplier<Map<String, String>> supplier) {
        // This only enforces the timing rule. The supplier itself is discarded.
        if (headerSent) {
            throw new IllegalStateException("Response headers already sent");
        }
    }

    /**
     * Gets the trailer fields supplier.
     *
     * @return always null, since trailer fields are not supported
     */
    public Supplier<Map<String, String>> getTrailerFields() {
        return null; // Not yet implemented
    }

    /**
     * Checks whether this response can send a file efficiently using zero-copy.
     * Zero-copy via DefaultFileRegion is not supported when:
     * - SSL/TLS is active (encryption requires user-space copy)
     * - HTTP/2 is used (frame encoding requires user-space buffers)
     */
    public boolean supportsSendFile() {
        // This repeats the HTTP/2 name test from isHttp2Connection() without using the cache.
        if (ctx.pipeline().get(SslHandler.class) != null) {
            return false;
        }
        if (ctx.pipeline().names().stream().anyMatch(n -> n.startsWith("http2"))) {
            return false;
        }
        return true;
    }

    /**
     * Sends a file directly via Netty FileRegion (zero-copy).
     * Returns true if successful, false if zero-copy is not available.
     */
    public boolean sendFile(Path file, long position, long count) throws IOException {
        if (!supportsSendFile()) {
            return false;
        }
        // Once headers are out, a FileRegion can no longer be framed by this response, so the
        // caller must fall back to streaming.
        if (headerSent) {
            return false; // Headers already sent
        }
        // Anything already buffered in outputBuffer is not written on this path. Only the file
        // region follows the headers.
        committed = true;
        sendHeaders();

        waitForWritable();

        DefaultFileRegion region = new DefaultFileRegion(file.toFile(), position, count);
        ctx.write(region);
        this.writtenBytes += count;
        ctx.writeAndFlush(LastHttpContent.EMPTY_LAST_CONTENT);

        // Marks the response closed so a later finish() does not send a second LastHttpContent.
        closed = true;
        return true;
    }

    /**
     * Checks if this response has been finished/closed.
     */
    public boolean isClosed() {
        return closed;
    }
}
