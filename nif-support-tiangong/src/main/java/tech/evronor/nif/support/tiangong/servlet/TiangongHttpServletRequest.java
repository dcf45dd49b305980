package tech.evronor.nif.support.tiangong.servlet;

import io.netty.buffer.ByteBuf;
import io.netty.handler.codec.http.FullHttpRequest;
import io.netty.handler.codec.http.HttpHeaderNames;
import io.netty.handler.codec.http.QueryStringDecoder;
import io.netty.handler.codec.http.cookie.ServerCookieDecoder;

import jakarta.servlet.AsyncContext;
import jakarta.servlet.DispatcherType;
import jakarta.servlet.MultipartConfigElement;
import jakarta.servlet.ReadListener;
import jakarta.servlet.RequestDispatcher;
import jakarta.servlet.ServletConnection;
import jakarta.servlet.ServletContext;
import jakarta.servlet.ServletInputStream;
import jakarta.servlet.ServletRequest;
import jakarta.servlet.ServletResponse;
import jakarta.servlet.SessionCookieConfig;
import jakarta.servlet.http.Cookie;
import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;
import jakarta.servlet.http.HttpSession;
import jakarta.servlet.http.HttpUpgradeHandler;
import jakarta.servlet.http.Part;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.channels.FileChannel;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardOpenOption;
import java.security.Principal;
import java.time.ZonedDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.IllformedLocaleException;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import tech.evronor.nif.support.tiangong.container.TiangongContext;
import tech.evronor.nif.support.tiangong.container.TiangongSessionCookieConfig;
import tech.evronor.nif.support.tiangong.servlet.async.AsyncContextImpl;
import tech.evronor.nif.support.tiangong.servlet.multipart.MultipartParser;
import tech.evronor.nif.support.tiangong.session.SessionManager;

/**
 * 基于 Netty 的 Servlet API 6.0 HttpServletRequest 实现类。
 * <p>此类适配 Netty HTTP 请求到标准 Servlet 契约，使现有 Servlet 无需修改即可在 Tiangong 上运行。</p>
 * <p><b>设计说明：</b></p>
 * <ul>
 *   <li>构造时预解析所有请求数据（头部、参数、Cookie）</li>
 *   <li>请求体在构造期间完全读取到内存中，multipart 请求体超过文件大小阈值时写入临时文件</li>
 *   <li>会话管理通过上下文的 {@link SessionManager} 处理</li>
 * </ul>
 */
public class TiangongHttpServletRequest implements HttpServletRequest {

    /** HTTPS 协议标识 */
    private static final String HTTPS = "https";

    /** HTTP 协议标识 */
    private static final String HTTP = "http";

    /** 会话 ID Cookie 名称 */
    private static final String JSESSIONID = "JSESSIONID";

    /** 底层 Netty HTTP 请求 */
    private final FullHttpRequest nettyRequest;

    /** 远程客户端 IP 地址 */
    private final String remoteHost;

    /** 远程客户端端口号 */
    private final int remotePort;

    /** 服务器本地地址 */
    private String localAddr;

    /** 服务器本地主机名 */
    private String localName;

    /** 服务器本地端口 */
    private int localPort;

    /** 连接是否使用 TLS */
    private boolean secure;

    /** Servlet 上下文，用于访问应用配置 */
    private final TiangongContext context;

    /** Servlet 3.0 multipart 配置 */
    private final MultipartConfigElement multipartConfig;

    /** HTTP 请求方法 */
    private String method;

    /** 请求 URI（不含查询字符串） */
    private String requestURI;

    /** 查询字符串 */
    private String queryString;

    /** HTTP 协议版本 */
    private String protocol;

    /** Servlet 路径 */
    private String servletPath = "";

    /** 路径信息 */
    private String pathInfo;

    /** 上下文路径 */
    private String contextPath;

    /** 解析后的请求头映射，头部名称为小写 */
    private Map<String, List<String>> headers;

    /** 解析后的请求参数映射 */
    private Map<String, String[]> parameters;

    /** 请求作用域属性 */
    private final Map<String, Object> attributes = new HashMap<>();

    /** 请求的 Cookie */
    private Cookie[] cookies;

    /** 请求体的字符编码 */
    private String characterEncoding = "UTF-8";

    /** 请求的 Content-Type */
    private String contentType;

    /** Content-Length（内容过大时为 -1） */
    private int contentLength = -1;

    /** 长整型格式的 Content-Length */
    private long contentLengthLong = -1;

    /** 内存中的请求体字节数组 */
    private byte[] body;

    /** 大型 multipart 请求磁盘卸载用的临时文件路径 */
    private Path bodyTempFile;

    /** 解析后的 HTTP 会话 */
    private HttpSession session;

    /** 会话 ID 是否从 Cookie 解析 */
    private boolean requestedSessionIdFromCookie = false;

    /** 会话 ID 是否从 URL 解析 */
    private boolean requestedSessionIdFromURL = false;

    /** 已解析的会话 ID */
    private String requestedSessionId;

    /** 缓存的 multipart 部分 */
    private Collection<Part> cachedParts;

    /** Servlet 3.0 异步上下文 */
    private AsyncContextImpl asyncContext;

    /** async.dispatch() 的目标路径 */
    private String asyncDispatchPath;

    /** 请求的分发器类型 */
    private DispatcherType dispatcherType = DispatcherType.REQUEST;

    /** 异步超时时间（毫秒） */
    private long asyncTimeoutMs = 0;

    /** 路径参数（来自命名路由） */
    private Map<String, String> pathParameters;

    /**
     * 构造新的请求包装器。
     * <p>构造函数预解析所有请求数据：</p>
     * <ul>
     *   <li>URI 被解析为 requestURI 和 queryString</li>
     *   <li>头部被提取到映射中</li>
     *   <li>请求体被完全读取到字节数组中（大型 multipart 请求可能卸载到临时文件）</li>
     *   <li>解析查询字符串和表单参数</li>
     *   <li>预解析 Cookie</li>
     * </ul>
     *
     * @param nettyRequest    Netty HTTP 请求
     * @param remoteHost      客户端 IP 地址
     * @param remotePort      客户端端口
     * @param context         Servlet 上下文
     * @param multipartConfig multipart 配置，可为 null
     */
    public TiangongHttpServletRequest(FullHttpRequest nettyRequest, String remoteHost, int remotePort, TiangongContext context, MultipartConfigElement multipartConfig) {
        this.nettyRequest = nettyRequest;
        this.remoteHost = remoteHost;
        this.remotePort = remotePort;
        this.context = context;
        this.multipartConfig = multipartConfig;
        parseRequest();
    }

    /**
     * 解析底层 Netty 请求以填充 servlet 字段。
     */
    private void parseRequest() {
        // Order matters here. parseUri must run before parseParameters, which reads queryString.
        // parseContentLength must run before readBodyContent, which fills the length from the body
        // size only while no header value was parsed. readBodyContent and parseContentType must
        // both run before parseParameters, which needs body and contentType.
        parseUri();
        this.method = nettyRequest.method().name();
        this.protocol = nettyRequest.protocolVersion().text();
        parseHeadersIntoMap();
        parseContentType();
        parseContentLength();
        readBodyContent();
        parseCookies();
        parseParameters();
    }

    /** 将 URI 解析为 requestURI 和 queryString。 */
    private void parseUri() {
        String uri = nettyRequest.uri();
        int queryIdx = uri.indexOf('?');
        if (queryIdx >= 0) {
            requestURI = uri.substring(0, queryIdx);
            queryString = uri.substring(queryIdx + 1);
        } else {
            requestURI = uri;
            queryString = null;
        }
    }

    /** 将 Netty 头部解析为小写键的映射。 */
    private void parseHeadersIntoMap() {
        headers = new HashMap<>();
        for (Map.Entry<String, String> entry : nettyRequest.headers()) {
            String name = entry.getKey().toLowerCase();
            // Repeated headers are collected under one lowercase key in arrival order. getHeader
            // returns the first value and getHeaders returns all of them.
            headers.computeIfAbsent(name, k -> new ArrayList<>()).add(entry.getValue());
        }
    }

    /** 从头部提取 Content-Type 并解析字符编码。 */
    private void parseContentType() {
        String ct = nettyRequest.headers().get(HttpHeaderNames.CONTENT_TYPE);
        if (ct == null) return;
        this.contentType = ct;
        int idx = ct.indexOf("charset=");
        if (idx >= 0) {
            // The text after "charset=" up to the next ';' is taken and trimmed. "text/plain;
            // charset=ISO-8859-1; x=y" gives "ISO-8859-1". The search is case-sensitive, and
            // without a match the UTF-8 default stays.
            characterEncoding = ct.substring(idx + 8).split(";")[0].trim();
        }
    }

    /** 从头部提取 Content-Length。 */
    private void parseContentLength() {
        String cl = nettyRequest.headers().get(HttpHeaderNames.CONTENT_LENGTH);
        if (cl == null) return;
        try {
            contentLengthLong = Long.parseLong(cl);
            // Values above Integer.MAX_VALUE are kept only in contentLengthLong. For example,
            // 3000000000 gives getContentLength() == -1 and getContentLengthLong() == 3000000000.
            // A non-numeric header leaves both at -1.
            if (contentLengthLong <= Integer.MAX_VALUE) {
                contentLength = (int) contentLengthLong;
            } else {
                contentLength = -1;
            }
        } catch (NumberFormatException ignored) {
        }
    }

    /** 将请求内容（正文）读入内存或磁盘临时文件。 */
    private void readBodyContent() {
        ByteBuf content = nettyRequest.content();
        if (content == null || !content.isReadable()) {
            return;
        }
        int size = content.readableBytes();
        int threshold = multipartConfig != null ? multipartConfig.getFileSizeThreshold() : 0;
        // Only multipart bodies are spooled. A threshold of 0, or no multipart config, keeps every
        // body in memory. With a threshold of 1024, a 4000-byte multipart body goes to a temp file
        // and a 1000-byte one, or a form of any size, stays in the byte array. Either way the
        // ByteBuf's reader index is advanced past the body.
        if (threshold > 0 && size > threshold
                && contentType != null && contentType.toLowerCase().startsWith("multipart/")) {
            readBodyToTempFile(content, size);
        } else {
            body = new byte[size];
            content.readBytes(body);
        }
        // Fallback for a missing or unparsable Content-Length header: the readable byte count
        // becomes both lengths. For example, a 512-byte body with no header reports 512 from both
        // getContentLength and getContentLengthLong.
        if (contentLengthLong < 0) {
            contentLengthLong = size;
            contentLength = size;
        }
    }

    private void readBodyToTempFile(ByteBuf content, int size) {
        Path bodyFile = createTempBodyFile();
        try (FileChannel fc = FileChannel.open(bodyFile, StandardOpenOption.WRITE, StandardOpenOption.CREATE)) {
            content.readBytes(fc, 0, size);
            // bodyTempFile is assigned only after the whole write succeeds, so openBodyStream and
            // getParts never see a partly written file. The path is registered with
            // RequestTempFileTracker only in that case.
            bodyTempFile = bodyFile;
            RequestTempFileTracker.register(bodyFile);
        } catch (IOException e) {
            // If writing fails, the file is removed and the body falls back to memory, so
            // construction does not fail on a disk error at this point.
            deleteTempFileSilently(bodyFile);
            body = new byte[size];
            content.readBytes(body);
        }
    }

    private void deleteTempFileSilently(Path path) {
        try {
            Files.deleteIfExists(path);
        } catch (Exception ignored) {
        }
    }

    private Path createTempBodyFile() {
        try {
            String location = multipartConfig != null ? multipartConfig.getLocation() : null;
            Path dir;
            // A configured location is created if absent. Any IOException, including one from
            // creating that directory, is retried once in the JVM default temp directory. A second
            // failure is rethrown unchecked and aborts construction of the request.
            if (location != null && !location.isEmpty()) {
                dir = Paths.get(location);
                Files.createDirectories(dir);
            } else {
                dir = Paths.get(System.getProperty("java.io.tmpdir"));
            }
            return Files.createTempFile(dir, "tiangong-body-", ".tmp");
        } catch (IOException e) {
            try {
                return Files.createTempFile("tiangong-body-", ".tmp");
            } catch (IOException ex) {
                throw new RuntimeException("Failed to create temp file for request body", ex);
            }
        }
    }

    private InputStream openBodyStream() throws IOException {
        if (bodyTempFile != null) {
            // Each call opens a fresh stream from byte 0, so getInputStream and getReader can be
            // called again and reread the whole body. With no body, an empty stream is returned.
            return new FileInputStream(bodyTempFile.toFile());
        }
        if (body != null) {
            return new ByteArrayInputStream(body);
        }
        return new ByteArrayInputStream(new byte[0]);
    }

    /** 将 Cookie 头部解析为 Cookie 对象数组。 */
    private void parseCookies() {
        String cookieHeader = nettyRequest.headers().get(HttpHeaderNames.COOKIE);
        if (cookieHeader == null || cookieHeader.isEmpty()) {
            // An empty array, never null, so callers of getCookies and resolveFromCookie can
            // iterate without a null check.
            cookies = new Cookie[0];
            return;
        }

        // 使用严格解码器解析 Cookie
        Set<io.netty.handler.codec.http.cookie.Cookie> decodedCookies =
                ServerCookieDecoder.STRICT.decode(cookieHeader);
        cookies = new Cookie[decodedCookies.size()];
        int i = 0;
        for (io.netty.handler.codec.http.cookie.Cookie c : decodedCookies) {
            cookies[i++] = new Cookie(c.name(), c.value());
        }
    }

    /** 从 URI 查询字符串、POST 正文（表单 URL 编码时）和 multipart 文本字段解析参数。 */
    private void parseParameters() {
        parameters = new HashMap<>();

        // 从查询字符串解析
        if (queryString != null && !queryString.isEmpty()) {
            // The leading "?" makes the decoder treat the whole string as the query part. The body
            // decoder below gets hasPath=false for the same effect.
            QueryStringDecoder decoder = new QueryStringDecoder("?" + queryString, StandardCharsets.UTF_8);
            for (Map.Entry<String, List<String>> entry : decoder.parameters().entrySet()) {
                List<String> values = entry.getValue();
                parameters.put(entry.getKey(), values.toArray(new String[0]));
            }
        }

        // 从请求体解析（表单 URL 编码）
        if ("POST".equalsIgnoreCase(method) && contentType != null
                && contentType.startsWith("application/x-www-form-urlencoded")
                && body != null && body.length > 0) {
            // The body is decoded as UTF-8 whatever charset the Content-Type names, and
            // setCharacterEncoding cannot change parameters already parsed at construction.
            String bodyStr = new String(body, StandardCharsets.UTF_8);
            QueryStringDecoder decoder = new QueryStringDecoder(bodyStr, StandardCharsets.UTF_8, false);
            for (Map.Entry<String, List<String>> entry : decoder.parameters().entrySet()) {
                List<String> values = entry.getValue();
                // put replaces a same-named entry from the query string instead of merging. For
                // "?a=1" with body "a=2&a=3", getParameterValues("a") yields ["2", "3"].
                parameters.put(entry.getKey(), values.toArray(new String[0]));
            }
        }

        // Text fields of a multipart/form-data body (parts without a file name) are parameters too,
        // after any of the same name from the query string.
        if (contentType != null && contentType.toLowerCase().startsWith("multipart/form-data")) {
            for (Part part : getParts()) {
                if (part.getSubmittedFileName() != null) {
                    continue;
                }
                try (InputStream in = part.getInputStream()) {
                    String[] old = parameters.getOrDefault(part.getName(), new String[0]);
                    String[] values = Arrays.copyOf(old, old.length + 1);
                    values[old.length] = new String(in.readAllBytes(), characterEncoding);
                    parameters.put(part.getName(), values);
                } catch (IOException ignored) {
                }
            }
        }
    }

    /** 总是返回 null；当前未实现身份验证类型检测。 */
    @Override
    public String getAuthType() {
        return null;
    }

    /** 返回此请求中包含的所有 Cookie 的数组。 */
    @Override
    public Cookie[] getCookies() {
        return cookies;
    }

    /**
     * 返回指定头部的日期值。
     * <p>如果请求不包含指定名称的头部，或头部不能按 RFC 1123 解析为日期，则返回 -1。</p>
     *
     * @param name HTTP 头部的名称（不区分大小写）
     * @return 自纪元以来的毫秒数，或 -1
     */
    @Override
    public long getDateHeader(String name) {
        // Only the RFC 1123 form is accepted. "Sun, 06 Nov 1994 08:49:37 GMT" gives 784111777000.
        // Any parse failure returns -1, the same value as a missing header.
        String value = getHeader(name);
        if (value == null) return -1;
        try {
            // 尝试解析 RFC 1123 日期
            return ZonedDateTime.parse(value, DateTimeFormatter.RFC_1123_DATE_TIME)
                    .toInstant().toEpochMilli();
        } catch (Exception e) {
            return -1;
        }
    }

    /**
     * 返回指定请求头部的值。
     * <p>如果请求不包含指定名称的头部，则返回 null。如果多个头部共享相同名称，
     * 则返回第一个头部。要访问 HTTP 头部的所有值，请使用 {@link #getHeaders}。</p>
     *
     * @param name 头部名称（不区分大小写）
     * @return 头部值，或 null
     */
    @Override
    public String getHeader(String name) {
        // Lookups lowercase the name to match the keys built in parseHeadersIntoMap, so
        // "Content-Type" and "content-type" find the same entry.
        List<String> values = headers.get(name.toLowerCase());
        return values != null && !values.isEmpty() ? values.get(0) : null;
    }

    /**
     * 返回指定请求头部的所有值。
     * <p>如果请求不包含指定名称的头部，则返回空枚举。
     * 某些头部（如 Accept）可能共享相同名称并可能具有多个值。</p>
     *
     * @param name 指定头部的名称（不区分大小写）
     * @return 包含此特定头部的所有值的枚举
     */
    @Override
    public Enumeration<String> getHeaders(String name) {
        List<String> values = headers.getOrDefault(name.toLowerCase(), Collections.emptyList());
        return Collections.enumeration(values);
    }

    /**
     * 返回此请求中包含的所有头部名称（小写）。
     * <p>如果请求没有任何头部，则此方法返回空枚举。</p>
     *
     * @return 包含此请求中所有头部名称的枚举
     */
    @Override
    public Enumeration<String> getHeaderNames() {
        return Collections.enumeration(headers.keySet());
    }

    /**
     * 返回指定请求头部的值，作为 int。
     * <p>如果头部未包含在请求中或不能转换为整数，则返回 -1。</p>
     *
     * @param name 包含整数值的头部名称
     * @return 指定头部作为整数的值，或 -1
     */
    @Override
    public int getIntHeader(String name) {
        String value = getHeader(name);
        if (value == null) return -1;
        try {
            return Integer.parseInt(value);
        } catch (NumberFormatException e) {
            return -1;
        }
    }

    /**
     * 返回请求的方法。
     *
     * @return HTTP 方法（GET、POST 等）作为字符串
     */
    @Override
    public String getMethod() {
        return method;
    }

    /**
     * 返回 servlet 路径之后但查询字符串之前的 HTTP 请求中的路径信息。
     * <p>如果没有额外的路径信息，则返回 null。</p>
     *
     * @return 额外的路径信息（在 servlet 路径直到查询字符串之间），或 null
     */
    @Override
    public String getPathInfo() {
        return pathInfo;
    }

    /**
     * 总是返回 null；不支持将路径信息转换为物理路径。
     *
     * @return null
     */
    @Override
    public String getPathTranslated() {
        return null;
    }

    /**
     * 返回表示应用上下文的路径前缀。
     * <p>如果未单独设置上下文路径，则返回 Servlet 上下文的上下文路径。</p>
     *
     * @return 指定上下文路径的字符串
     */
    @Override
    public String getContextPath() {
        return contextPath != null ? contextPath : context.getContextPath();
    }

    /**
     * 返回请求 URL 中路径后面的查询字符串，不解码。
     * <p>如果没有查询字符串，则返回 null。</p>
     *
     * @return 包含路径后面和 '?' 字符后面的查询字符串的 String，如果 URL 中没有 '?' 字符则为 null
     */
    @Override
    public String getQueryString() {
        return queryString;
    }

    /**
     * 总是返回 null；未实现身份验证。
     *
     * @return null
     */
    @Override
    public String getRemoteUser() {
        return null;
    }

    /**
     * 总是返回 false；未实现角色检查。
     *
     * @param role 正在测试的角色名称
     * @return false
     */
    @Override
    public boolean isUserInRole(String role) {
        return false;
    }

    /**
     * 总是返回 null；未实现身份验证。
     *
     * @return null
     */
    @Override
    public Principal getUserPrincipal() {
        return null;
    }

    /**
     * 返回此请求的 URI 路径部分，不包括查询字符串。
     *
     * @return 请求 URI
     */
    @Override
    public String getRequestURI() {
        return requestURI;
    }

    /**
     * 重建此请求中使用的 URL，包括协议、服务器名称、非默认端口号和请求 URI，不含查询字符串。
     *
     * @return 包含重建 URL 的 StringBuffer 对象
     */
    @Override
    public StringBuffer getRequestURL() {
        StringBuffer url = new StringBuffer();
        String scheme = getScheme();
        url.append(scheme).append("://").append(getServerName());
        int port = getServerPort();
        // The default port for the scheme is left out. For https, 443 is omitted and 8443 is
        // appended as ":8443".
        if ((scheme.equals(HTTP) && port != 80) || (scheme.equals(HTTPS) && port != 443)) {
            url.append(":").append(port);
        }
        url.append(getRequestURI());
        return url;
    }

    /** 返回此请求匹配其映射的部分。 */
    @Override
    public String getServletPath() {
        return servletPath;
    }

    /** 设置 servlet 路径。 */
    public void setServletPath(String servletPath) {
        this.servletPath = servletPath;
    }

    /** 设置请求 URI 的路径信息。 */
    public void setPathInfo(String pathInfo) {
        this.pathInfo = pathInfo;
    }

    // ========== 会话方法 ==========

    /**
     * 返回与此请求关联的当前 HttpSession，或者如果没有，则根据 create 参数创建一个。
     * <p>如果 create 为 false 且请求没有有效的 HttpSession，则此方法返回 null。</p>
     * <p>新建会话时，会话 ID cookie 会被添加到已设置的响应中。</p>
     *
     * @param create 如果为 true 并且没有会话与此请求关联，则创建新会话
     * @return 如果有则为 HttpSession，如果 create 为 false 且没有会话则为 null
     * @see #getSession()
     */
    @Override
    public HttpSession getSession(boolean create) {
        SessionManager sessionManager = context.getSessionManager();

        // 如果当前有会话且未失效，则返回它；已失效的会话不再使用
        if (session != null && sessionManager.isValid(session)) {
            return session;
        }
        session = null;

        // 尝试获取现有会话
        String sessionId = getRequestedSessionId();
        if (sessionId != null) {
            session = sessionManager.getSession(sessionId);
        }

        // 如果需要但没有会话，则创建一个
        if (session == null && create) {
            session = sessionManager.createSession();
            // 设置会话 ID cookie 到响应
            setSessionCookieOnResponse(session.getId());
        }

        return session;
    }

    /**
     * 在响应中设置会话 ID cookie。
     *
     * @param sessionId 要设置在 cookie 中的会话 ID
     */
    private void setSessionCookieOnResponse(String sessionId) {
        ServletResponse resp = getAsyncResponse();
        if (!(resp instanceof HttpServletResponse httpResp)) {
            return;
        }

        TiangongSessionCookieConfig config = getSessionCookieConfig();
        String cookieName = (config != null && config.getName() != null)
                ? config.getName() : JSESSIONID;
        Cookie cookie = new Cookie(cookieName, sessionId);

        Map<String, String> extraAttrs = applyCookieConfig(cookie, config);
        addCookieToResponse(httpResp, cookie, extraAttrs);
    }

    private TiangongSessionCookieConfig getSessionCookieConfig() {
        // The field is already typed TiangongContext, so this test is false only when context is
        // null. The cast assumes the context's config is a TiangongSessionCookieConfig.
        if (context instanceof TiangongContext) {
            return (TiangongSessionCookieConfig) context.getSessionCookieConfig();
        }
        return null;
    }

    private Map<String, String> applyCookieConfig(
            Cookie cookie, TiangongSessionCookieConfig config) {
        if (config == null) {
            // With no config, the cookie path is the context path, or "/" when the context path is
            // empty.
            cookie.setPath(context.getContextPath().isEmpty() ? "/" : context.getContextPath());
            return null;
        }
        if (config.getDomain() != null) {
            cookie.setDomain(config.getDomain());
        }
        if (config.getPath() != null) {
            cookie.setPath(config.getPath());
        } else {
            cookie.setPath(context.getContextPath().isEmpty() ? "/" : context.getContextPath());
        }
        cookie.setHttpOnly(config.isHttpOnly());
        cookie.setSecure(config.isSecure());
        // A negative max age leaves the Cookie default untouched, which makes a browser-session
        // cookie.
        if (config.getMaxAge() >= 0) {
            cookie.setMaxAge(config.getMaxAge());
        }
        return buildExtraCookieAttributes(config);
    }

    private Map<String, String> buildExtraCookieAttributes(TiangongSessionCookieConfig config) {
        Map<String, String> attrs = new LinkedHashMap<>();
        if (config.getAttributes() != null) {
            attrs.putAll(config.getAttributes());
        }
        // A "Comment" entry in the explicit attributes wins over config.getComment(). The
        // LinkedHashMap keeps attributes in insertion order. null stands for "no extras".
        if (config.getComment() != null && !attrs.containsKey("Comment")) {
            attrs.put("Comment", config.getComment());
        }
        return attrs.isEmpty() ? null : attrs;
    }

    private void addCookieToResponse(HttpServletResponse httpResp,
            Cookie cookie, Map<String, String> extraAttrs) {
        // Extra attributes reach the header only through TiangongHttpServletResponse. Any other
        // response gets the plain cookie and the extras are dropped.
        if (httpResp instanceof TiangongHttpServletResponse) {
            ((TiangongHttpServletResponse) httpResp).addCookie(cookie, extraAttrs);
        } else {
            httpResp.addCookie(cookie);
        }
    }

    /**
     * 返回与此请求关联的当前会话，或者如果没有，则创建一个新会话。
     *
     * @return 与此请求关联的 HttpSession
     * @see #getSession(boolean)
     */
    @Override
    public HttpSession getSession() {
        return getSession(true);
    }

    /**
     * 返回请求的会话 ID。
     * <p>请注意，返回的会话 ID 不一定是当前有效会话的 ID。</p>
     * <p>会话 ID 先从 Cookie 解析，再从 URL 的 ;jsessionid= 路径参数解析。</p>
     *
     * @return 客户端指定的会话 ID，或 null
     */
    @Override
    public String getRequestedSessionId() {
        // Only a found ID is cached. When neither a cookie nor the URL carries one, every call
        // scans again. A later setRequestURI can therefore still change the result until an ID has
        // been found.
        if (requestedSessionId != null) {
            return requestedSessionId;
        }

        String cookieName = resolveSessionCookieName();

        // A cookie takes precedence over the URL. When both are present, only
        // requestedSessionIdFromCookie becomes true.
        if (resolveFromCookie(cookieName)) {
            return requestedSessionId;
        }

        if (resolveFromUrl()) {
            return requestedSessionId;
        }

        return null;
    }

    private String resolveSessionCookieName() {
        if (context instanceof TiangongContext) {
            SessionCookieConfig sc = context.getSessionCookieConfig();
            if (sc != null && sc.getName() != null) {
                return sc.getName();
            }
        }
        return JSESSIONID;
    }

    private boolean resolveFromCookie(String cookieName) {
        if (cookies == null) {
            return false;
        }
        for (Cookie cookie : cookies) {
            if (cookieName.equals(cookie.getName())) {
                requestedSessionId = cookie.getValue();
                requestedSessionIdFromCookie = true;
                return true;
            }
        }
        return false;
    }

    private boolean resolveFromUrl() {
        String uri = requestURI != null ? requestURI : getRequestURI();
        if (uri == null) {
            return false;
        }
        // The URL key is always the lowercase literal ";jsessionid=", even when the cookie name
        // comes from the session cookie config. requestURI never holds a '?' here, because
        // parseUri strips the query string.
        int jsessionIdx = uri.indexOf(";jsessionid=");
        if (jsessionIdx < 0) {
            return false;
        }
        int idStart = jsessionIdx + ";jsessionid=".length();
        int idEnd = findJsessionIdEnd(uri, idStart);
        requestedSessionId = uri.substring(idStart, idEnd);
        requestedSessionIdFromURL = true;
        return true;
    }

    private int findJsessionIdEnd(String uri, int idStart) {
        // The delimiters are tried in the order ';', '?', '#', and the first one found is used;
        // otherwise the ID runs to the end. "/app;jsessionid=ABC;x=1" yields "ABC".
        for (char delimiter : new char[]{';', '?', '#'}) {
            int idx = uri.indexOf(delimiter, idStart);
            if (idx >= 0) {
                return idx;
            }
        }
        return uri.length();
    }

    /**
     * 检查请求的会话 ID 当前是否对应会话管理器中的会话。
     *
     * @return 如果会话 ID 有效则为 true，否则为 false
     */
    @Override
    public boolean isRequestedSessionIdValid() {
        String sessionId = getRequestedSessionId();
        if (sessionId == null) {
            return false;
        }
        return context.getSessionManager().getSession(sessionId) != null;
    }

    /**
     * 检查请求的会话 ID 是否来自 cookie。
     *
     * @return 如果会话 ID 通过 cookie 传递则为 true，否则为 false
     */
    @Override
    public boolean isRequestedSessionIdFromCookie() {
        // 调用 getRequestedSessionId() 以确保首先解析了会话 ID
        getRequestedSessionId();
        return requestedSessionIdFromCookie;
    }

    /**
     * 检查请求的会话 ID 是否来自 URL 路径参数。
     *
     * @return 如果会话 ID 在 URL 中则为 true，否则为 false
     */
    @Override
    public boolean isRequestedSessionIdFromURL() {
        // 调用 getRequestedSessionId() 以确保首先解析了会话 ID
        getRequestedSessionId();
        return requestedSessionIdFromURL;
    }

    /**
     * 未实现身份验证；总是返回 false。
     *
     * @param response HttpServletResponse
     * @return false
     */
    @Override
    public boolean authenticate(HttpServletResponse response) {
        return false;
    }

    /**
     * 未实现登录；不执行任何操作。
     *
     * @param username 用户名
     * @param password 密码
     */
    @Override
    public void login(String username, String password) {
    }

    /**
     * 未实现登出；不执行任何操作。
     */
    @Override
    public void logout() {
    }

    /**
     * 从 multipart/form-data 请求中提取所有 Part。
     * <p>未配置 multipart 配置时使用上下文的默认配置。解析失败或请求不是 multipart 时返回空集合。</p>
     *
     * @return 作为此请求一部分发送的所有 Part 的集合
     */
    @Override
    public Collection<Part> getParts() {
        // The result is cached even when empty. A request that failed to parse, or is not
        // multipart, keeps returning the empty list, and the parser is not run again.
        if (cachedParts != null) {
            return cachedParts;
        }
        String ctLower = contentType != null ? contentType.toLowerCase() : "";
        if (!ctLower.startsWith("multipart/form-data")) {
            cachedParts = Collections.emptyList();
            return cachedParts;
        }
        try {
            MultipartConfigElement mpConfig = multipartConfig;
            if (mpConfig == null && context instanceof TiangongContext) {
                mpConfig = context.getDefaultMultipartConfig();
            }
            if (bodyTempFile != null) {
                cachedParts = MultipartParser.parse(bodyTempFile, contentType, mpConfig);
            } else {
                cachedParts = MultipartParser.parse(body, contentType, mpConfig);
            }
        } catch (Exception e) {
            cachedParts = Collections.emptyList();
        }
        return cachedParts;
    }

    /**
     * 获取给定名称的 Part。
     *
     * @param name 要检索其 Part 的名称
     * @return 命名的 Part，如果没有 Part 具有指定名称则为 null
     */
    @Override
    public Part getPart(String name) {
        for (Part p : getParts()) {
            if (name.equals(p.getName())) {
                return p;
            }
        }
        return null;
    }

    /**
     * 不支持协议升级；总是返回 null。
     *
     * @param handlerClass HttpUpgradeHandler 实现的类型
     * @param <T>          指定的 HttpUpgradeHandler 的类型
     * @return null
     */
    @Override
    public <T extends HttpUpgradeHandler> T upgrade(Class<T> handlerClass) {
        return null;
    }

    // ========== ServletRequest 方法 ==========

    /** 返回指定名称的请求属性值，如果属性不存在则返回 null。 */
    @Override
    public Object getAttribute(String name) {
        return attributes.get(name);
    }

    /** 返回包含此请求可用属性名称的枚举。 */
    @Override
    public Enumeration<String> getAttributeNames() {
        return Collections.enumeration(attributes.keySet());
    }

    /** 返回请求体使用的字符编码的名称（默认为 UTF-8）。 */
    @Override
    public String getCharacterEncoding() {
        return characterEncoding;
    }

    /** 将请求体中的字符编码覆盖为指定的字符编码。 */
    @Override
    public void setCharacterEncoding(String encoding) {
        this.characterEncoding = encoding;
    }

    /** 返回请求体的长度（以字节为单位），如果不可用则返回 -1。 */
    @Override
    public int getContentLength() {
        return contentLength;
    }

    /** 返回请求体的长度（以字节为单位），如果不可用则返回 -1。 */
    @Override
    public long getContentLengthLong() {
        return contentLengthLong;
    }

    /** 返回请求体的 MIME 类型（如果未知则为 null）。 */
    @Override
    public String getContentType() {
        return contentType;
    }

    /** 返回请求的正文（作为原始流）。 */
    @Override
    public ServletInputStream getInputStream() throws IOException {
        InputStream raw = openBodyStream();
        return new ServletInputStream() {
            @Override
            public int read() throws IOException {
                return raw.read();
            }

            @Override
            public int read(byte[] b, int off, int len) throws IOException {
                return raw.read(b, off, len);
            }

            @Override
            public void close() throws IOException {
                raw.close();
            }

            @Override
            public boolean isFinished() {
                try {
                    // available() of 0 is taken as the end of the body. A stream that cannot
                    // report its state counts as finished.
                    return raw.available() == 0;
                } catch (IOException e) {
                    return true;
                }
            }

            @Override
            public boolean isReady() {
                return true;
            }

            @Override
            public void setReadListener(ReadListener listener) {
                // 同步读取；不支持异步读取
            }
        };
    }

    /** 返回指定请求参数名称的值，如果参数不存在则返回 null。 */
    @Override
    public String getParameter(String name) {
        String[] values = parameters.get(name);
        return values != null && values.length > 0 ? values[0] : null;
    }

    /**
     * 为 forward 加入目标查询串的参数（排在同名原参数之前）。
     *
     * @return 原参数映射，forward 结束后交给 {@link #setParameters} 恢复
     */
    public Map<String, String[]> addForwardParameters(String query) {
        Map<String, String[]> original = parameters;
        parameters = new HashMap<>(original);
        QueryStringDecoder decoder = new QueryStringDecoder(query, StandardCharsets.UTF_8, false);
        for (Map.Entry<String, List<String>> entry : decoder.parameters().entrySet()) {
            List<String> values = new ArrayList<>(entry.getValue());
            values.addAll(List.of(original.getOrDefault(entry.getKey(), new String[0])));
            parameters.put(entry.getKey(), values.toArray(new String[0]));
        }
        return original;
    }

    /** 设置请求参数映射。 */
    public void setParameters(Map<String, String[]> parameters) {
        this.parameters = parameters;
    }

    /** 返回请求中包含的参数名称的枚举。 */
    @Override
    public Enumeration<String> getParameterNames() {
        return Collections.enumeration(parameters.keySet());
    }

    /** 返回包含指定请求参数拥有的所有值的 String 对象数组，如果参数不存在则返回 null。 */
    @Override
    public String[] getParameterValues(String name) {
        return parameters.get(name);
    }

    /** 返回此请求参数的映射。 */
    @Override
    public Map<String, String[]> getParameterMap() {
        return Collections.unmodifiableMap(parameters);
    }

    /** 返回请求中使用的协议，格式为 protocol/majorVersion.minorVersion。 */
    @Override
    public String getProtocol() {
        return protocol;
    }

    /** 返回发出此请求中使用的方案名称（例如 http、https 或 ftp）。 */
    @Override
    public String getScheme() {
        // Precedence: the first entry of X-Forwarded-Proto, then X-Forwarded-Scheme, then
        // X-Forwarded-Ssl, then TLS on the connection or the local port. "https, http" yields
        // "https". These headers are used as sent. isSecure and getRequestURL follow this result.
        String forwarded = getHeader("X-Forwarded-Proto");
        if (forwarded != null && !forwarded.isEmpty()) {
            int commaIdx = forwarded.indexOf(',');
            return (commaIdx >= 0 ? forwarded.substring(0, commaIdx) : forwarded).trim();
        }

        String forwardedScheme = getHeader("X-Forwarded-Scheme");
        if (forwardedScheme != null && !forwardedScheme.isEmpty()) {
            return forwardedScheme.trim();
        }

        if (HTTPS.equalsIgnoreCase(getHeader("X-Forwarded-Ssl"))) {
            return HTTPS;
        }

        // Without forwarding headers the scheme is "https" on a TLS connection or local port 443.
        return secure || localPort == 443 ? HTTPS : HTTP;
    }

    /** 返回请求发送到的服务器的主机名。 */
    @Override
    public String getServerName() {
        String host = getHeader(HttpHeaderNames.HOST.toString());
        if (host != null) {
            // The port colon is searched after any "]", so "[::1]:8080" yields "[::1]".
            int idx = host.indexOf(':', host.lastIndexOf(']') + 1);
            // "host:8080" yields "host". Without a Host header the name falls back to "localhost".
            return idx >= 0 ? host.substring(0, idx) : host;
        }
        return "localhost";
    }

    /** 返回接收请求的端口号。Host 头部中的端口优先。 */
    @Override
    public int getServerPort() {
        String host = getHeader(HttpHeaderNames.HOST.toString());
        if (host != null) {
            int idx = host.indexOf(':', host.lastIndexOf(']') + 1);
            if (idx >= 0) {
                try {
                    // The port in Host wins over the local port. An unparsable port falls through
                    // to localPort, and then to 8080 when localPort was never set.
                    return Integer.parseInt(host.substring(idx + 1));
                } catch (NumberFormatException ignored) {
                }
            }
        }
        return localPort > 0 ? localPort : 8080;
    }

    /** 使用 BufferedReader 返回请求的正文；使用当前的字符编码。 */
    @Override
    public BufferedReader getReader() throws IOException {
        // Each call wraps a new body stream. An unknown encoding name makes the InputStreamReader
        // constructor throw UnsupportedEncodingException.
        return new BufferedReader(
                new InputStreamReader(getInputStream(), characterEncoding));
    }

    /** 返回发送请求的客户端的 IP 地址。 */
    @Override
    public String getRemoteAddr() {
        return remoteHost;
    }

    /** 返回发送请求的客户端的 IP 地址；不解析主机名。 */
    @Override
    public String getRemoteHost() {
        return getRemoteAddr();
    }

    /** 在此请求中存储属性。如果属性值为 null，则删除属性（行为与 {@link #removeAttribute} 相同）。 */
    @Override
    public void setAttribute(String name, Object o) {
        // A null value removes the attribute, so a stored attribute is never null.
        if (o == null) {
            attributes.remove(name);
        } else {
            attributes.put(name, o);
        }
    }

    /** 从此请求中删除属性。 */
    @Override
    public void removeAttribute(String name) {
        attributes.remove(name);
    }

    /** 返回请求的首选 Locale，基于 Accept-Language 头部。 */
    @Override
    public Locale getLocale() {
        String acceptLang = getHeader("Accept-Language");
        if (acceptLang != null && !acceptLang.isEmpty()) {
            // 解析第一个首选语言
            String[] langs = acceptLang.split(",");
            // Only the first listed language is used; q-values are not compared. "en-US,fr;q=0.8"
            // gives en_US. An ill-formed tag falls back to the JVM default locale.
            String lang = langs[0].split(";")[0].trim();
            String[] parts = lang.split("-");
            try {
                if (parts.length >= 2) {
                    return new Locale.Builder()
                            .setLanguage(parts[0]).setRegion(parts[1]).build();
                } else if (parts.length == 1) {
                    return new Locale.Builder()
                            .setLanguage(parts[0]).build();
                }
            } catch (IllformedLocaleException ignored) {
            }
        }
        return Locale.getDefault();
    }

    /** 返回 Accept-Language 头部中列出顺序的 Locale 枚举。 */
    @Override
    public Enumeration<Locale> getLocales() {
        String acceptLang = getHeader("Accept-Language");
        if (acceptLang != null) {
            List<Locale> locales = new ArrayList<>();
            for (String lang : acceptLang.split(",")) {
                String l = lang.split(";")[0].trim();
                String[] parts = l.split("-");
                try {
                    if (parts.length >= 2) {
                        locales.add(new Locale.Builder()
                                .setLanguage(parts[0]).setRegion(parts[1]).build());
                    } else {
                        // A single-part tag goes in as given. Ill-formed tags are skipped, and if
                        // none remain the JVM default is returned alone. The order is the header's
                        // order, not q-value order.
                        locales.add(new Locale.Builder().setLanguage(l).build());
                    }
                } catch (IllformedLocaleException ignored) {
                }
            }
            if (!locales.isEmpty()) {
                return Collections.enumeration(locales);
            }
        }
        return Collections.enumeration(Collections.singletonList(Locale.getDefault()));
    }

    /** 如果请求的方案为 https，则返回 true。 */
    @Override
    public boolean isSecure() {
        return HTTPS.equals(getScheme());
    }

    /** 返回 RequestDispatcher 对象，作为参数传递的路径用于创建它。 */
    @Override
    public RequestDispatcher getRequestDispatcher(String path) {
        return context.getRequestDispatcher(path);
    }

    /** 返回发送请求的客户端的端口号。 */
    @Override
    public int getRemotePort() {
        return remotePort;
    }

    /** 返回接收请求的接口的主机名。 */
    @Override
    public String getLocalName() {
        return localName != null ? localName : getServerName();
    }

    /** 返回接收请求的接口的 IP 地址。 */
    @Override
    public String getLocalAddr() {
        return localAddr != null ? localAddr : "127.0.0.1";
    }

    /** 返回接收请求的接口的端口号。 */
    @Override
    public int getLocalPort() {
        // Falls back to the port in the Host header when setLocalInfo has not supplied a positive
        // port.
        return localPort > 0 ? localPort : getServerPort();
    }

    /** 设置此请求的本地连接信息。 */
    public void setLocalInfo(String localAddr, String localName, int localPort) {
        this.localAddr = localAddr;
        this.localName = localName;
        this.localPort = localPort;
    }

    /** 标记请求是否经 TLS 连接到达。 */
    public void setSecure(boolean secure) {
        this.secure = secure;
    }

    /** 返回正在服务此请求的 ServletContext。 */
    @Override
    public ServletContext getServletContext() {
        return context;
    }

    // ========== Servlet 3.0 异步方法 ==========

    /** 使用此请求和已设置的响应将此请求置于异步处理模式。 */
    @Override
    public AsyncContext startAsync() {
        return startAsync(this, getAsyncResponse());
    }

    /** 将此请求置于异步处理模式：将请求/响应对添加到异步周期。 */
    @Override
    public AsyncContext startAsync(ServletRequest servletRequest, ServletResponse servletResponse) {
        // Any existing async context refuses a second start, whether it is still running,
        // dispatched or completed. Only the error message differs.
        if (asyncContext != null && asyncContext.isDispatched()) {
            throw new IllegalStateException("Cannot call startAsync after dispatch");
        }
        if (asyncContext != null && asyncContext.isCompleted()) {
            throw new IllegalStateException("Cannot call startAsync after complete");
        }
        if (asyncContext != null) {
            throw new IllegalStateException("Async already started");
        }
        // The timeout is read once here, so setAsyncTimeout has an effect only when it is called
        // before startAsync. The response may be null if none was registered.
        asyncContext = new AsyncContextImpl(servletRequest, servletResponse, asyncTimeoutMs);
        dispatcherType = DispatcherType.ASYNC;
        return asyncContext;
    }

    /** 检查异步周期是否已启动且尚未完成或分发。 */
    @Override
    public boolean isAsyncStarted() {
        return asyncContext != null && !asyncContext.isCompleted() && !asyncContext.isDispatched();
    }

    /** 总是返回 true；此请求支持异步操作。 */
    @Override
    public boolean isAsyncSupported() {
        return true;
    }

    /** 返回由 startAsync 创建的 AsyncContext 对象。 */
    @Override
    public AsyncContext getAsyncContext() {
        // A completed or dispatched cycle is reported as "not started". getAsyncContextImpl still
        // returns the object.
        if (asyncContext == null || asyncContext.isCompleted() || asyncContext.isDispatched()) {
            throw new IllegalStateException("Async not started");
        }
        return asyncContext;
    }

    /** 返回此请求的分发器类型。 */
    @Override
    public DispatcherType getDispatcherType() {
        return dispatcherType;
    }

    /** 返回内部 AsyncContextImpl（非 API 访问）。 */
    public AsyncContextImpl getAsyncContextImpl() {
        return asyncContext;
    }

    /** 获取 ASYNC 分发任务的路径。 */
    public String getAsyncDispatchPath() {
        return asyncDispatchPath;
    }

    /** 设置 ASYNC 分发任务的路径。 */
    public void setAsyncDispatchPath(String path) {
        this.asyncDispatchPath = path;
    }

    /** 设置传给异步上下文的超时时间（毫秒）。 */
    public void setAsyncTimeout(long timeoutMs) {
        this.asyncTimeoutMs = timeoutMs;
    }

    private ServletResponse getAsyncResponse() {
        // The response is kept as an ordinary request attribute, so it appears in
        // getAttributeNames. Removing or overwriting that attribute also breaks the session cookie
        // and startAsync().
        Object resp = attributes.get("tiangong.http.response");
        return resp instanceof ServletResponse ? (ServletResponse) resp : null;
    }

    /** 设置响应引用。 */
    public void setAsyncResponse(ServletResponse response) {
        attributes.put("tiangong.http.response", response);
    }

    /** 设置此请求的分发器类型。 */
    public void setDispatcherType(DispatcherType type) {
        this.dispatcherType = type;
    }

    // ========== Servlet 3.1 Session 方法 ==========

    /** Invalidate the current session and create a new one, migrating session attributes. */
    public String changeSessionId() {
        // 此实现复制会话属性，并把新会话 ID 的 cookie 写入响应。
        HttpSession oldSession = session;
        // Without a current session, a new empty one is created and returned. Otherwise attributes
        // are copied before the old session is invalidated, because invalidation would clear them.
        session = context.getSessionManager().createSession();
        setSessionCookieOnResponse(session.getId());
        if (oldSession != null) {
            Enumeration<String> names = oldSession.getAttributeNames();
            while (names.hasMoreElements()) {
                String name = names.nextElement();
                session.setAttribute(name, oldSession.getAttribute(name));
            }
            oldSession.invalidate();
        }
        return session.getId();
    }

    // ========== 路由路径参数 ==========

    /** 获取由命名路由提取的路径参数。 */
    public String getPathParameter(String name) {
        return pathParameters != null ? pathParameters.get(name) : null;
    }

    /** 设置命名路由的路径参数。 */
    public void setPathParameters(Map<String, String> pathParameters) {
        this.pathParameters = pathParameters;
    }

    // ========== Servlet 6.0 方法 ==========

    /** Servlet 6.0: 获取请求的连接 */
    @Override
    public ServletConnection getServletConnection() {
        return new ServletConnection() {
            @Override
            public String getConnectionId() {
                // Derived from the identity hash of the Netty request: stable for this request,
                // but identity hashes of different objects can coincide.
                return "tiangong-" + Integer.toHexString(System.identityHashCode(nettyRequest));
            }
            @Override
            public String getProtocol() {
                return protocol;
            }
            @Override
            public String getProtocolConnectionId() {
                return "";
            }
            @Override
            public boolean isSecure() {
                return TiangongHttpServletRequest.this.isSecure();
            }
        };
    }

    /** Servlet 6.0: 获取协议请求 ID */
    @Override
    public String getProtocolRequestId() {
        return "";
    }

    /** Servlet 6.0: 获取请求 ID */
    @Override
    public String getRequestId() {
        return "";
    }

    /** 获取 servlet 请求名称 */
    public String getServletRequestName() {
        return "";
    }

    /**
     * 更新请求 URI。
     *
     * @param requestURI 新的请求 URI
     */
    public void setRequestURI(String requestURI) {
        this.requestURI = requestURI;
    }

    /**
     * 获取底层 Netty HTTP 请求。
     *
     * @return 底层 Netty HTTP 请求
     */
    public FullHttpRequest getNettyRequest() {
        return nettyRequest;
    }

}
