/*
 * Routes each request by its path to matching filters and a servlet, and holds the context-wide
 * state those components read: attributes, init parameters, listeners, error pages, session
 * settings and encodings. Registration calls go to a ServletManager, and session handling to a
 * SessionManager; both are built with a reference to this context. contextInitialized and
 * contextDestroyed fire context listeners in registration order and then in reverse, guarded so
 * each fires once per start/stop pair. Error-page lookups pick a path from the configured
 * ErrorPage collection by status code or by exception type.
 */
package tech.evronor.nif.support.tiangong.container;

import jakarta.servlet.DispatcherType;
import jakarta.servlet.Filter;
import jakarta.servlet.FilterRegistration;
import jakarta.servlet.MultipartConfigElement;
import jakarta.servlet.RequestDispatcher;
import jakarta.servlet.Servlet;
import jakarta.servlet.ServletContext;
import jakarta.servlet.ServletContextEvent;
import jakarta.servlet.ServletContextListener;
import jakarta.servlet.ServletException;
import jakarta.servlet.ServletRegistration;
import jakarta.servlet.ServletRequestEvent;
import jakarta.servlet.ServletRequestListener;
import jakarta.servlet.SessionCookieConfig;
import jakarta.servlet.SessionTrackingMode;
import jakarta.servlet.descriptor.JspConfigDescriptor;
import jakarta.servlet.http.HttpServletResponse;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.net.URLConnection;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.EnumSet;
import java.util.Enumeration;
import java.util.EventListener;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.boot.web.error.ErrorPage;
import org.springframework.web.util.UriUtils;

import tech.evronor.nif.support.tiangong.connector.TiangongVersion;
import tech.evronor.nif.support.tiangong.servlet.TiangongHttpServletRequest;
import tech.evronor.nif.support.tiangong.servlet.TiangongRequestDispatcher;
import tech.evronor.nif.support.tiangong.session.SessionManager;

/**
 * Tiangong 的 ServletContext 实现。
 *
 * <p>Servlet / Filter 注册委托给 {@link ServletManager}（启动后仍可注册），
 * 会话由 {@link SessionManager} 管理；{@link #dispatch} 按路径路由请求。
 * 会话超时以秒为单位（与工厂传入的值相同）。
 */
public class TiangongContext implements ServletContext {

    private static final Logger log = LoggerFactory.getLogger(TiangongContext.class);

    private final String contextPath;
    private final ServletManager servletManager;
    private final SessionManager sessionManager;
    private final TiangongSessionCookieConfig sessionCookieConfig = new TiangongSessionCookieConfig();
    private final Map<String, Object> attributes = new ConcurrentHashMap<>();
    private final Map<String, String> initParameters = new ConcurrentHashMap<>();
    /**
     * Copy-on-write lets listeners be added while a lifecycle or request loop iterates; each loop
     * walks a snapshot taken when it began.
     */
    private final List<EventListener> listeners = new CopyOnWriteArrayList<>();
    /**
     * Captured from the constructing thread; addListener(String) loads classes through it.
     */
    private final ClassLoader classLoader = Thread.currentThread().getContextClassLoader();
    /**
     * Volatile so a collection replaced through setErrorPages is seen by request threads doing
     * lookups.
     */
    private volatile Collection<? extends ErrorPage> errorPages = Collections.emptySet();
    private MultipartConfigElement defaultMultipartConfig;
    private int sessionTimeout;
    private String requestCharacterEncoding;
    private String responseCharacterEncoding;
    /**
     * Starts as cookie-only; the setter replaces it with a copy of the caller's set.
     */
    private Set<SessionTrackingMode> sessionTrackingModes = EnumSet.of(SessionTrackingMode.COOKIE);
    /** Context listeners fire once at start and once at stop, however often stop is called. */
    private boolean initialized;

    public TiangongContext(String contextPath) {
        // A null path becomes the root context "", so dispatch only needs an isEmpty test.
        this.contextPath = contextPath != null ? contextPath : "";
        this.servletManager = new ServletManager(this);
        this.sessionManager = new SessionManager(this);
    }

    public ServletManager getServletManager() {
        return servletManager;
    }

    public SessionManager getSessionManager() {
        return sessionManager;
    }

    public MultipartConfigElement getDefaultMultipartConfig() {
        return defaultMultipartConfig;
    }

    public void setDefaultMultipartConfig(MultipartConfigElement defaultMultipartConfig) {
        this.defaultMultipartConfig = defaultMultipartConfig;
    }

    /**
     * 设置错误页（来自 Web 服务器工厂）。
     */
    public void setErrorPages(Collection<? extends ErrorPage> errorPages) {
        // Null is stored as an empty set so the lookups can iterate without null checks.
        this.errorPages = errorPages != null ? errorPages : Collections.emptySet();
    }

    /**
     * 按状态码查找错误页路径：先找该状态码的错误页，再找全局错误页。
     *
     * @return 错误页路径，未配置时为 null
     */
    public String getErrorPage(int status) {
        // Remembers the last global page seen, while a status match returns at once; pages bound
        // to an exception are skipped. With pages [global /error, 404 /nf], status 404 gives /nf,
        // status 500 gives /error, and no pages gives null.
        String global = null;
        for (ErrorPage page : errorPages) {
            if (page.isGlobal()) {
                global = page.getPath();
            } else if (page.getException() == null && page.getStatusCode() == status) {
                return page.getPath();
            }
        }
        return global;
    }

    /**
     * 按异常类型（含父类和 cause）查找错误页路径，未找到时按 500 查找。
     */
    public String getErrorPage(Throwable exception) {
        // Walks the cause chain from the outermost exception inward, and for each exception walks
        // its class up to Object. For an IllegalStateException caused by an IOException, with
        // pages for RuntimeException and IOException, RuntimeException matches first through the
        // outer exception's superclass.
        for (Throwable t = exception; t != null; t = t.getCause()) {
            for (Class<?> type = t.getClass(); type != null; type = type.getSuperclass()) {
                for (ErrorPage page : errorPages) {
                    if (type.equals(page.getException())) {
                        return page.getPath();
                    }
                }
            }
        }
        // With no exception match, this falls back to the 500 status page, then the global page,
        // then null.
        return getErrorPage(HttpServletResponse.SC_INTERNAL_SERVER_ERROR);
    }

    // ========== 生命周期与监听器 ==========

    public synchronized void contextInitialized() {
        if (initialized) {
            return;
        }
        initialized = true;
        ServletContextEvent event = new ServletContextEvent(this);
        for (EventListener listener : listeners) {
            // Request listeners share this list and are skipped here. A listener that throws stops
            // the loop, but initialized is already true, so contextDestroyed still runs later.
            if (listener instanceof ServletContextListener l) {
                l.contextInitialized(event);
            }
        }
    }

    public synchronized void contextDestroyed() {
        if (!initialized) {
            return;
        }
        initialized = false;
        ServletContextEvent event = new ServletContextEvent(this);
        // Reverses a copy so teardown runs last-registered first without reordering the shared
        // list.
        List<EventListener> reversed = new ArrayList<>(listeners);
        Collections.reverse(reversed);
        for (EventListener listener : reversed) {
            if (listener instanceof ServletContextListener l) {
                try {
                    l.contextDestroyed(event);
                } catch (RuntimeException e) {
                    log.error("ServletContextListener failed on contextDestroyed", e);
                }
            }
        }
    }

    public void requestInitialized(TiangongHttpServletRequest request) {
        ServletRequestEvent event = null;
        for (EventListener listener : listeners) {
            if (listener instanceof ServletRequestListener l) {
                // The event is created only once a request listener is found, then reused for the
                // rest.
                event = event != null ? event : new ServletRequestEvent(this, request);
                l.requestInitialized(event);
            }
        }
    }

    public void requestDestroyed(TiangongHttpServletRequest request) {
        ServletRequestEvent event = null;
        for (EventListener listener : listeners) {
            if (listener instanceof ServletRequestListener l) {
                event = event != null ? event : new ServletRequestEvent(this, request);
                // Unlike context teardown, request-destroyed callbacks run in registration order,
                // not reversed.
                l.requestDestroyed(event);
            }
        }
    }

    // ========== 请求分派 ==========

    /**
     * 按请求 URI（解码并去掉 ";" 路径参数，再去掉上下文路径）构建过滤器链并执行；设置 servletPath / pathInfo，
     * 没有任何 Servlet 或 Filter 匹配时返回 404。
     */
    public void dispatch(TiangongHttpServletRequest request, HttpServletResponse response)
            throws ServletException, IOException {
        // Path parameters are stripped per segment before percent-decoding.
        // "/app/a;jsessionid=X/b" becomes "/app/a/b", while an encoded "%3B" survives as a literal
        // ';'.
        String uri = UriUtils.decode(request.getRequestURI().replaceAll(";[^/]*", ""), StandardCharsets.UTF_8);
        // With contextPath "/app", "/app/x" becomes "/x", and "/app" becomes "", which is then
        // treated as "/".
        String path = !contextPath.isEmpty() && uri.startsWith(contextPath)
                ? uri.substring(contextPath.length()) : uri;
        if (path.isEmpty()) {
            path = "/";
        }
        FilterChainImpl chain = servletManager.buildFilterChain(path, null, request.getDispatcherType());
        // A null chain means neither a filter nor a servlet matched the path.
        if (chain == null) {
            response.sendError(HttpServletResponse.SC_NOT_FOUND);
            return;
        }
        ServletManager.ServletHolder holder = servletManager.findServlet(path);
        // The servlet's security constraints apply to the request as it arrives
        if (holder != null && request.getDispatcherType() == DispatcherType.REQUEST
                && !holder.permits(request.getMethod(), request.isSecure())) {
            // Only REQUEST dispatches are checked. Forwards and includes skip the check, and so do
            // paths served by filters alone, where holder is null.
            response.sendError(HttpServletResponse.SC_FORBIDDEN);
            return;
        }
        String mapping = holder != null ? holder.getBestMatchMapping(path) : null;
        if (mapping != null && mapping.endsWith("/*")) {
            String servletPath = mapping.substring(0, mapping.length() - 2);
            request.setServletPath(servletPath);
            request.setPathInfo(path.length() > servletPath.length() ? path.substring(servletPath.length()) : null);
        } else {
            request.setServletPath(path);
            request.setPathInfo(null);
        }
        chain.doFilter(request, response);
    }

    // ========== ServletContext ==========

    @Override
    public String getContextPath() {
        return contextPath;
    }

    @Override
    public ServletContext getContext(String uripath) {
        // Every URI maps back to this one context.
        return this;
    }

    @Override
    public int getMajorVersion() {
        // Reports Servlet API 6.1 as both the supported and the effective version.
        return 6;
    }

    @Override
    public int getMinorVersion() {
        return 1;
    }

    @Override
    public int getEffectiveMajorVersion() {
        return 6;
    }

    @Override
    public int getEffectiveMinorVersion() {
        return 1;
    }

    @Override
    public String getMimeType(String file) {
        // Looks up the MIME type by file name through the JDK's file name map; it is null for
        // unknown extensions.
        return URLConnection.getFileNameMap().getContentTypeFor(file);
    }

    @Override
    public Set<String> getResourcePaths(String path) {
        return null;
    }

    @Override
    public URL getResource(String path) {
        return null;
    }

    @Override
    public InputStream getResourceAsStream(String path) {
        return null;
    }

    @Override
    public RequestDispatcher getRequestDispatcher(String path) {
        // A new dispatcher is made for each call, and the path is not checked here.
        return new TiangongRequestDispatcher(this, path);
    }

    @Override
    public RequestDispatcher getNamedDispatcher(String name) {
        return null;
    }

    @Override
    public void log(String msg) {
        // Plain messages go to SLF4J at info level, and messages with a throwable at error level.
        log.info(msg);
    }

    @Override
    public void log(String message, Throwable throwable) {
        log.error(message, throwable);
    }

    @Override
    public String getRealPath(String path) {
        return null;
    }

    @Override
    public String getServerInfo() {
        return "Tiangong/" + TiangongVersion.VERSION;
    }

    @Override
    public String getInitParameter(String name) {
        return initParameters.get(name);
    }

    @Override
    public Enumeration<String> getInitParameterNames() {
        return Collections.enumeration(initParameters.keySet());
    }

    @Override
    public boolean setInitParameter(String name, String value) {
        // putIfAbsent keeps an existing value and returns false. ConcurrentHashMap rejects a null
        // name or value with NullPointerException.
        return initParameters.putIfAbsent(name, value) == null;
    }

    @Override
    public Object getAttribute(String name) {
        return attributes.get(name);
    }

    @Override
    public Enumeration<String> getAttributeNames() {
        return Collections.enumeration(attributes.keySet());
    }

    @Override
    public void setAttribute(String name, Object object) {
        // ConcurrentHashMap cannot hold null values, so setting null removes the attribute.
        if (object == null) {
            attributes.remove(name);
        } else {
            attributes.put(name, object);
        }
    }

    @Override
    public void removeAttribute(String name) {
        attributes.remove(name);
    }

    @Override
    public String getServletContextName() {
        return "tiangong";
    }

    @Override
    public ServletRegistration.Dynamic addServlet(String servletName, String className) {
        return servletManager.addServlet(servletName, className);
    }

    @Override
    public ServletRegistration.Dynamic addServlet(String servletName, Servlet servlet) {
        return servletManager.addServlet(servletName, servlet);
    }

    @Override
    public ServletRegistration.Dynamic addServlet(String servletName, Class<? extends Servlet> servletClass) {
        return servletManager.addServlet(servletName, servletClass);
    }

    @Override
    public ServletRegistration.Dynamic addJspFile(String servletName, String jspFile) {
        return null;
    }

    @Override
    public <T extends Servlet> T createServlet(Class<T> clazz) throws ServletException {
        // Only instantiates the class through its no-arg constructor; the servlet is not
        // registered.
        return newInstance(clazz);
    }

    @Override
    public ServletRegistration getServletRegistration(String servletName) {
        return servletManager.getServletRegistration(servletName);
    }

    @Override
    public Map<String, ? extends ServletRegistration> getServletRegistrations() {
        return servletManager.getServletRegistrations();
    }

    @Override
    public FilterRegistration.Dynamic addFilter(String filterName, String className) {
        return servletManager.addFilter(filterName, className);
    }

    @Override
    public FilterRegistration.Dynamic addFilter(String filterName, Filter filter) {
        return servletManager.addFilter(filterName, filter);
    }

    @Override
    public FilterRegistration.Dynamic addFilter(String filterName, Class<? extends Filter> filterClass) {
        return servletManager.addFilter(filterName, filterClass);
    }

    @Override
    public <T extends Filter> T createFilter(Class<T> clazz) throws ServletException {
        return newInstance(clazz);
    }

    @Override
    public FilterRegistration getFilterRegistration(String filterName) {
        return servletManager.getFilterRegistration(filterName);
    }

    @Override
    public Map<String, ? extends FilterRegistration> getFilterRegistrations() {
        return servletManager.getFilterRegistrations();
    }

    @Override
    public SessionCookieConfig getSessionCookieConfig() {
        return sessionCookieConfig;
    }

    @Override
    public void setSessionTrackingModes(Set<SessionTrackingMode> sessionTrackingModes) {
        // Copying detaches the caller's set. EnumSet.copyOf throws IllegalArgumentException for an
        // empty set that is not itself an EnumSet.
        this.sessionTrackingModes = EnumSet.copyOf(sessionTrackingModes);
    }

    @Override
    public Set<SessionTrackingMode> getDefaultSessionTrackingModes() {
        // This is fixed at cookie-only, whatever setSessionTrackingModes stored.
        return EnumSet.of(SessionTrackingMode.COOKIE);
    }

    @Override
    public Set<SessionTrackingMode> getEffectiveSessionTrackingModes() {
        return sessionTrackingModes;
    }

    @Override
    public void addListener(String className) {
        try {
            // The class is loaded and initialized through the captured loader. asSubclass throws
            // ClassCastException if it is not an EventListener, and a missing class becomes
            // IllegalArgumentException.
            addListener(Class.forName(className, true, classLoader).asSubclass(EventListener.class));
        } catch (ClassNotFoundException e) {
            throw new IllegalArgumentException("Listener class not found: " + className, e);
        }
    }

    @Override
    public <T extends EventListener> void addListener(T listener) {
        // Listeners are appended without removing duplicates, so one added twice fires twice.
        // Registration order sets the firing order for start and the reverse order for context
        // teardown.
        listeners.add(listener);
    }

    @Override
    public void addListener(Class<? extends EventListener> listenerClass) {
        try {
            addListener(createListener(listenerClass));
        } catch (ServletException e) {
            // addListener cannot throw ServletException, so instantiation failures are rethrown
            // unchecked.
            throw new IllegalArgumentException(e);
        }
    }

    @Override
    public <T extends EventListener> T createListener(Class<T> clazz) throws ServletException {
        return newInstance(clazz);
    }

    @Override
    public JspConfigDescriptor getJspConfigDescriptor() {
        return null;
    }

    @Override
    public ClassLoader getClassLoader() {
        return classLoader;
    }

    @Override
    public void declareRoles(String... roleNames) {
    }

    @Override
    public String getVirtualServerName() {
        return "tiangong";
    }

    @Override
    public int getSessionTimeout() {
        return sessionTimeout;
    }

    @Override
    public void setSessionTimeout(int sessionTimeout) {
        this.sessionTimeout = sessionTimeout;
    }

    @Override
    public String getRequestCharacterEncoding() {
        return requestCharacterEncoding;
    }

    @Override
    public void setRequestCharacterEncoding(String encoding) {
        this.requestCharacterEncoding = encoding;
    }

    @Override
    public String getResponseCharacterEncoding() {
        return responseCharacterEncoding;
    }

    @Override
    public void setResponseCharacterEncoding(String encoding) {
        this.responseCharacterEncoding = encoding;
    }

    private static <T> T newInstance(Class<T> clazz) throws ServletException {
        try {
            // Requires an accessible no-arg constructor. A missing constructor, access failures
            // and exceptions thrown by the constructor are all ReflectiveOperationExceptions, and
            // so surface as ServletException.
            return clazz.getDeclaredConstructor().newInstance();
        } catch (ReflectiveOperationException e) {
            throw new ServletException("Failed to create " + clazz.getName(), e);
        }
    }
}
