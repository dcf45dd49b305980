/*
 * Keeps the servlets and filters registered for the container and turns a request path into a
 * filter chain that ends in one servlet. The addServlet and addFilter overloads wrap each instance
 * in a holder and return a Dynamic registration. That registration writes mappings, init
 * parameters and settings straight into the holder. initialize() is meant to run after
 * registration: it initialises filters in registration order and starts servlets with
 * loadOnStartup >= 0 eagerly. buildFilterChain then picks the servlet via findServlet, gathers
 * matching filters from orderedFilters in order, lazily initialises the servlet if needed, and
 * gives FilterChainImpl a callback that records failing filters in brokenFilters so later chains
 * skip them.
 */
package tech.evronor.nif.support.tiangong.container;

import jakarta.servlet.DispatcherType;
import jakarta.servlet.Filter;
import jakarta.servlet.FilterConfig;
import jakarta.servlet.FilterRegistration;
import jakarta.servlet.HttpConstraintElement;
import jakarta.servlet.HttpMethodConstraintElement;
import jakarta.servlet.MultipartConfigElement;
import jakarta.servlet.Servlet;
import jakarta.servlet.ServletConfig;
import jakarta.servlet.ServletContext;
import jakarta.servlet.ServletException;
import jakarta.servlet.ServletRegistration;
import jakarta.servlet.ServletRequest;
import jakarta.servlet.ServletResponse;
import jakarta.servlet.ServletSecurityElement;
import jakarta.servlet.annotation.MultipartConfig;
import jakarta.servlet.annotation.ServletSecurity.EmptyRoleSemantic;
import jakarta.servlet.annotation.ServletSecurity.TransportGuarantee;
import jakarta.servlet.http.HttpServletResponse;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.EnumSet;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Servlet/Filter 管理器
 *
 * 管理所有已注册的 Servlet 和 Filter，负责路由匹配和过滤器链构建。
 *
 * 路由匹配规则（精确匹配优先，其余多个映射命中时取最长的映射）：
 * - 精确匹配："/api/users" 匹配 "/api/users"
 * - 路径前缀匹配："/api/*" 匹配 "/api/users", "/api/posts/1"
 * - 扩展名匹配："*.jsp" 匹配 "/index.jsp"
 * - 默认匹配："/" 匹配所有
 *
 * @see ServletRegistration
 * @see FilterRegistration
 */
public class ServletManager {

  private static final Logger log = LoggerFactory.getLogger(ServletManager.class);

  /** Servlet 上下文 */
  private final ServletContext servletContext;
  /**
   * Servlet holders by registration name; registering a name again replaces the holder, and
   * findServlet iterates these values in the map's own unspecified order.
   */
  private final Map<String, ServletHolder> servlets = new ConcurrentHashMap<>();
  /**
   * Filter holders by name, used for the registration lookups; orderedFilters holds the same
   * holders in chain order, and addFilter and initialize update both together.
   */
  private final Map<String, FilterHolder> filters = new ConcurrentHashMap<>();
  /**
   * Chain order is registration order: buildFilterChain walks this list front to back. It is a
   * plain ArrayList, unlike the two maps.
   */
  private final List<FilterHolder> orderedFilters = new ArrayList<>();
  /** 运行时发生错误的 Filter 名称集合，一旦标记即永久跳过 */
  private final Set<String> brokenFilters = Collections.newSetFromMap(new ConcurrentHashMap<>());

  /**
   * The context passed in is stored as the ServletContext handed to every servlet and filter
   * through their configs at init.
   */
  public ServletManager(TiangongContext context) {
    this.servletContext = context;
  }

  /**
   * 初始化所有已注册的 Filter 和 Servlet。
   * 应在所有 Servlet/Filter 注册完成后调用。
   *
   * <p>Filter 初始化失败时从过滤器链和注册表中移除。</p>
   *
   * <p>Servlet 初始化：loadOnStartup >= 0 的 Servlet 立即初始化，
   * loadOnStartup = -1 的延迟到首次请求时初始化（lazy init）。</p>
   */
  public void initialize() {
    // 初始化 Filter
    var it = orderedFilters.iterator();
    // Removing through the iterator lets a filter whose init throws be dropped while walking the
    // list; it is also dropped from filters, so it disappears from the registration lookups and
    // from every later chain.
    while (it.hasNext()) {
      var holder = it.next();
      try {
        holder.init(servletContext);
        log.info("Initialized filter: {}", holder.getName());
      } catch (Exception e) {
        log.error("Failed to initialize filter: {}, removing from chain", holder.getName(), e);
        it.remove();
        filters.remove(holder.getName());
      }
    }

    // 初始化 Servlet：只初始化 loadOnStartup >= 0 的 Servlet
    // loadOnStartup = -1 的延迟到首次请求时由 buildFilterChain -> servlet.init() 初始化
    for (var holder : servlets.values().stream()
        .sorted(Comparator.comparingInt(ServletHolder::getLoadOnStartup)).toList()) {
      // Servlets run in ascending loadOnStartup order, e.g. values 2, 0, -1 give 0 then 2, and the
      // -1 one is skipped. A servlet whose init throws is only logged and keeps a null
      // servletConfig, so buildFilterChain tries to initialise it again on its first request.
      if (holder.getLoadOnStartup() >= 0) {
        try {
          holder.init(servletContext);
          log.info("Initialized servlet: {} (loadOnStartup={})", holder.getName(), holder.getLoadOnStartup());
        } catch (Exception e) {
          log.error("Failed to initialize servlet: {}", holder.getName(), e);
        }
      }
    }
  }

  /**
   * Loads the class by name and delegates to the Class overload; the cast is unchecked, so a class
   * that is not a Servlet fails inside that overload when the new instance is assigned to Servlet,
   * surfacing as its RuntimeException.
   */
  public ServletRegistration.Dynamic addServlet(String servletName, String className) {
    try {
      Class<?> clazz = Class.forName(className);
      return addServlet(servletName, (Class<? extends Servlet>) clazz);
    } catch (ClassNotFoundException e) {
      throw new RuntimeException("Servlet class not found: " + className, e);
    }
  }

  /**
   * Wraps the instance in a new holder with no URL mappings yet (so the log shows an empty set)
   * and loadOnStartup -1, replacing any holder already stored under the same name; mappings are
   * added later through the returned registration.
   */
  public ServletRegistration.Dynamic addServlet(String servletName, Servlet servlet) {
    ServletHolder holder = new ServletHolder(servletName, servlet);
    servlets.put(servletName, holder);
    log.info("Registered servlet: {} -> {}, mappings: {}",
        servletName, servlet.getClass().getName(), holder.getUrlMappings());
    return new DynamicServletRegistration(holder);
  }

  /**
   * Needs a no-argument constructor that newInstance can call; any reflective failure, including a
   * constructor that throws, is wrapped in a RuntimeException naming the class.
   */
  public ServletRegistration.Dynamic addServlet(String servletName,
                                                Class<? extends Servlet> servletClass) {
    try {
      Servlet servlet = servletClass.getDeclaredConstructor().newInstance();
      return addServlet(servletName, servlet);
    } catch (Exception e) {
      throw new RuntimeException("Failed to create servlet: " + servletClass.getName(), e);
    }
  }

  // ========== Filter 注册 ==========

  public FilterRegistration.Dynamic addFilter(String filterName, String className) {
    // Same unchecked-cast pattern as the servlet overload: a class that is not a Filter fails in
    // the Class overload and comes back as its RuntimeException.
    try {
      Class<?> clazz = Class.forName(className);
      return addFilter(filterName, (Class<? extends Filter>) clazz);
    } catch (ClassNotFoundException e) {
      throw new RuntimeException("Filter class not found: " + className, e);
    }
  }

  public FilterRegistration.Dynamic addFilter(String filterName, Filter filter) {
    FilterHolder holder = new FilterHolder(filterName, filter);
    // A filter registered again under the same name replaces the earlier one in the chain too
    orderedFilters.remove(filters.put(filterName, holder));
    // Appending after the removal means a re-registered filter moves to the end of the chain, e.g.
    // A, B, then A again gives the order B, A. On a first registration put returns null and the
    // removal finds nothing.
    orderedFilters.add(holder);
    log.info("Registered filter: {} -> {}", filterName, filter.getClass().getName());
    return new DynamicFilterRegistration(holder);
  }

  /**
   * Instantiates through the no-argument constructor and registers the new instance; reflective
   * failures are wrapped in a RuntimeException.
   */
  public FilterRegistration.Dynamic addFilter(String filterName,
                                              Class<? extends Filter> filterClass) {
    try {
      Filter filter = filterClass.getDeclaredConstructor().newInstance();
      return addFilter(filterName, filter);
    } catch (Exception e) {
      throw new RuntimeException("Failed to create filter: " + filterClass.getName(), e);
    }
  }

  // ========== 路由匹配 ==========

  /**
   * 构建过滤器链。
   * 使用默认的 REQUEST 分发类型和无 servletName。
   *
   * @param servletPath 请求路径
   * @return 过滤器链，如果没有匹配的处理器返回 null
   */
  public FilterChainImpl buildFilterChain(String servletPath) {
    // A null servletName means only the resolved target servlet's name can satisfy servlet-name
    // filter mappings.
    return buildFilterChain(servletPath, null, DispatcherType.REQUEST);
  }

  /**
   * 构建过滤器链。
   * 先路由到目标 Servlet，再按注册顺序收集所有匹配的 Filter，最终由匹配到的 Servlet 处理；
   * 没有匹配的 Servlet 时使用返回 404 的默认 Servlet。
   *
   * Filter 匹配维度：
   * 1. DispatcherType：只有分发类型在 Filter 允许列表中才参与（REQUEST/FORWARD/INCLUDE/ERROR）
   * 2. URL 匹配：路径命中 urlPatterns
   * 3. servletName 匹配：显式传入的 servletName 或目标 Servlet 的名称在 servletNames 列表中
   * 4. 无任何规则的 Filter 匹配所有请求
   *
   * brokenFilters：运行时发生错误的 Filter 永久从所有链中移除。
   *
   * @param servletPath 请求路径
   * @param servletName 请求指定的 Servlet 名称（null 表示普通请求）
   * @param dispatcherType 当前分发类型
   * @return 过滤器链，如果没有匹配的处理器返回 null
   */
  public FilterChainImpl buildFilterChain(String servletPath, String servletName, DispatcherType dispatcherType) {
    var matchedFilters = new ArrayList<Filter>();

    // The target servlet is resolved before filters are matched because filters mapped by servlet
    // name are compared against this servlet's name.
    var targetServlet = findServlet(servletPath);
    for (var holder : orderedFilters) {
      // 跳过已标记为 broken 的 Filter
      if (brokenFilters.contains(holder.getName())) {
        continue;
      }
      if (holder.matches(servletPath, servletName, targetServlet, dispatcherType)) {
        matchedFilters.add(holder.getFilter());
      }
    }

    // Null is returned only when neither a servlet (including the "default" fallback) nor any
    // filter matched; matching filters alone still produce a chain, ending in the 404
    // DefaultServlet.
    if (targetServlet == null && matchedFilters.isEmpty()) {
      log.debug("No servlet or filter matched for path: {}, registered servlets: {}",
          servletPath, servlets.keySet());
      return null;
    }

    // Lazy 初始化：仅当 servletConfig 尚未设置时才调用 init，避免重复初始化；
    // 并发的首次请求在 holder 锁上等待 init 完成后再使用该 Servlet
    if (targetServlet != null && targetServlet.getServletConfig() == null) {
      // Double-checked: the volatile servletConfig read outside the lock avoids locking once
      // initialised, and the second read inside stops a thread that waited on the lock from
      // running init again.
      synchronized (targetServlet) {
        if (targetServlet.getServletConfig() == null) {
          try {
            targetServlet.init(servletContext);
            log.info("Lazy initialized servlet: {} for path: {}", targetServlet.getName(), servletPath);
          } catch (Exception e) {
            // The failure is only logged; servletConfig stays null, so the next request for this
            // servlet enters this block and retries init.
            log.error("Failed to initialize servlet: {}", targetServlet.getName(), e);
          }
        }
      }
    }

    // A new DefaultServlet is created per chain when no servlet matched; its init does nothing, so
    // it is used uninitialised.
    Servlet target = targetServlet != null ? targetServlet.getServlet() : new DefaultServlet();
    // 出错的 Filter 通过实例引用解析出注册名后标记为 broken
    return new FilterChainImpl(matchedFilters, target, brokenFilter -> {
      // Receives a filter instance from FilterChainImpl; the name added here is checked at the top
      // of every later buildFilterChain call, and nothing in this class ever removes it.
      String brokenName = resolveFilterName(brokenFilter);
      brokenFilters.add(brokenName);
      log.warn("Filter [{}] permanently removed from all future chains due to runtime error", brokenName);
    });
  }

  /**
   * 通过 Filter 实例引用精确匹配到注册名。
   *
   * 同一 Filter 类以不同名称注册时，按实例引用区分，避免误标记其他同类 Filter。
   */
  private String resolveFilterName(Filter filter) {
    // Identity comparison: two holders wrapping distinct instances of one class resolve to their
    // own names; if one instance was registered under several names, the first in chain order is
    // returned.
    for (var holder : orderedFilters) {
      if (holder.getFilter() == filter) {  // 按实例引用匹配
        return holder.getName();
      }
    }
    // The class name matches a holder only if a filter was registered under exactly that name, so
    // otherwise marking it broken skips nothing in later chains.
    return filter.getClass().getName();  // fallback: 未注册的 filter 用类名标记
  }

  /**
   * 查找匹配指定路径的 Servlet
   */
  public ServletHolder findServlet(String servletPath) {
    // bestMatchLen starts at -1 so any matching mapping, even "/" with score 1, beats it.
    ServletHolder bestMatch = null;
    int bestMatchLen = -1;

    for (var holder : servlets.values()) {
      for (var mapping : holder.getUrlMappings()) {
        log.debug("Checking servlet '{}' mapping '{}' against path '{}'", holder.getName(), mapping, servletPath);
        if (matchesMapping(servletPath, mapping)) {
          // An exact mapping wins over any wildcard one, however long
          int len = mapping.equals(servletPath) ? Integer.MAX_VALUE : mapping.length();
          if (len > bestMatchLen) {
            bestMatchLen = len;
            bestMatch = holder;
            log.debug("Matched servlet '{}' for path '{}'", holder.getName(), servletPath);
          }
        }
      }
    }

    // 没有任何映射匹配时，回退到名为 "default" 的 Servlet
    if (bestMatch == null) {
      // Only reached when no mapping matched, which cannot happen while any servlet maps "/",
      // since that mapping matches every path; null is returned if no servlet is named "default".
      bestMatch = servlets.get("default");
      if (bestMatch != null) {
        log.debug("Fallback to default servlet: {}", bestMatch.getName());
      }
    }

    return bestMatch;
  }

  /**
   * 检查路径是否匹配映射模式（支持 Servlet 规范中的通配符语义）
   */
  private boolean matchesMapping(String path, String mapping) {
    if (mapping.equals(path)) {
      return true;
    }
    if (mapping.endsWith("/*")) {
      String prefix = mapping.substring(0, mapping.length() - 2);
      return path.equals(prefix) || path.startsWith(prefix + "/");
    }
    // "*.jsp" keeps ".jsp" and compares only the end of the path, so "/a/b.jsp" matches while
    // "/a.jspx" does not.
    if (mapping.startsWith("*.")) {
      String ext = mapping.substring(1);
      return path.endsWith(ext);
    }
    // "/" matches every path here; findServlet scores it by its length of 1, so any other matching
    // mapping outranks it.
    if (mapping.equals("/")) {
      return true;
    }
    return false;
  }

  /**
   * Each call wraps the live holder in a new non-dynamic view, so init parameters or mappings
   * added through it go straight into the holder; null for an unknown name.
   */
  public ServletRegistration getServletRegistration(String servletName) {
    ServletHolder holder = servlets.get(servletName);
    if (holder != null) {
      return new ServletRegistrationImpl(holder);
    }
    return null;
  }

  /**
   * Builds a new HashMap of the current names on each call, but the views inside still write
   * through to the holders.
   */
  public Map<String, ServletRegistration> getServletRegistrations() {
    Map<String, ServletRegistration> result = new HashMap<>();
    for (var entry : servlets.entrySet()) {
      result.put(entry.getKey(), new ServletRegistrationImpl(entry.getValue()));
    }
    return result;
  }

  /**
   * Null for an unknown name and for a filter dropped by initialize after its init threw.
   */
  public FilterRegistration getFilterRegistration(String filterName) {
    FilterHolder holder = filters.get(filterName);
    if (holder != null) {
      return new FilterRegistrationImpl(holder);
    }
    return null;
  }

  /**
   * Filters dropped by initialize are absent, while broken filters still appear, since
   * brokenFilters only affects chain building.
   */
  public Map<String, FilterRegistration> getFilterRegistrations() {
    Map<String, FilterRegistration> result = new HashMap<>();
    for (var entry : filters.entrySet()) {
      result.put(entry.getKey(), new FilterRegistrationImpl(entry.getValue()));
    }
    return result;
  }

  // ========== Holder 类 ==========

  /**
   * Servlet Holder — 封装 Servlet 实例、URL 映射、初始化参数和状态
   *
   * loadOnStartup >= 0 的 Servlet 由 initialize() 初始化；
   * 默认 loadOnStartup = -1，由 buildFilterChain 首次调用时 lazy init。
   */
  public static class ServletHolder {

    private final String name;
    private final Servlet servlet;
    /**
     * Insertion-ordered and duplicate-free; the registrations add to it directly and findServlet
     * reads it through getUrlMappings.
     */
    private final Set<String> urlMappings = new LinkedHashSet<>();
    private final Map<String, String> initParameters = new HashMap<>();
    /**
     * -1 defers init to the first request in buildFilterChain; any value >= 0 makes initialize()
     * start the servlet eagerly.
     */
    private int loadOnStartup = -1;
    private boolean asyncSupported = false;
    /** Set once servlet.init has returned normally, so a servlet whose init threw is initialised again. */
    private volatile ServletConfig servletConfig;
    private MultipartConfigElement multipartConfig;
    /** setServletSecurity 设置的约束，null 表示无约束 */
    private ServletSecurityElement servletSecurity;

    public ServletHolder(String name, Servlet servlet) {
      this.name = name;
      this.servlet = servlet;
      // 提取 @MultipartConfig 注解作为默认配置
      var annotation = servlet.getClass().getAnnotation(MultipartConfig.class);
      if (annotation != null) {
        multipartConfig = new MultipartConfigElement(
            annotation.location(),
            annotation.maxFileSize(),
            annotation.maxRequestSize(),
            annotation.fileSizeThreshold());
      }
    }

    /** 设置异步支持标志 */
    public void setAsyncSupported(boolean asyncSupported) {
      this.asyncSupported = asyncSupported;
    }

    /** @return 是否支持异步操作 */
    public boolean isAsyncSupported() {
      return asyncSupported;
    }

    /** @return multipart 配置 */
    public MultipartConfigElement getMultipartConfig() {
      return multipartConfig;
    }

    /** 覆盖 MultipartConfig */
    public void setMultipartConfigElement(MultipartConfigElement multipartConfig) {
      this.multipartConfig = multipartConfig;
    }

    public String getName() {
      return name;
    }

    public Servlet getServlet() {
      return servlet;
    }

    public Set<String> getUrlMappings() {
      return urlMappings;
    }

    /**
     * 按 setServletSecurity 的约束判断请求是否放行（方法自己的约束优先）。容器不做身份验证，
     * 所以要求角色的约束和 DENY 一律拒绝；CONFIDENTIAL / INTEGRAL 只放行 TLS 请求。
     */
    public boolean permits(String method, boolean secure) {
      // Without a setServletSecurity call, or after one with null, every request is allowed.
      if (servletSecurity == null) {
        return true;
      }
      HttpConstraintElement constraint = servletSecurity;
      // Starts from the class-wide constraint and switches to each element whose method name
      // equals the request method exactly, case included, so the last matching element wins.
      for (HttpMethodConstraintElement element : servletSecurity.getHttpMethodConstraints()) {
        if (element.getMethodName().equals(method)) {
          constraint = element;
        }
      }
      // All three must hold, e.g. PERMIT with no roles and TransportGuarantee.CONFIDENTIAL allows
      // an HTTPS request but refuses the same request over plain HTTP; DENY or any required role
      // refuses both.
      return constraint.getEmptyRoleSemantic() == EmptyRoleSemantic.PERMIT
          && constraint.getRolesAllowed().length == 0
          && (secure || constraint.getTransportGuarantee() == TransportGuarantee.NONE);
    }

    /**
     * 获取与请求路径最匹配的映射
     *
     * @param path 请求路径
     * @return 最匹配的映射模式，如果无匹配则返回 null
     */
    public String getBestMatchMapping(String path) {
      String bestMatch = null;
      int bestMatchLen = -1;
      for (String mapping : urlMappings) {
        if (matchesMapping(path, mapping)) {
          int len = mapping.length();
          if (len > bestMatchLen) {
            bestMatchLen = len;
            bestMatch = mapping;
          }
        }
      }
      return bestMatch;
    }

    /**
     * 判断请求路径是否匹配指定的映射模式
     * 支持的通配符语义：
     * - "/api/users" 精确匹配
     * - "/api/*" 路径前缀匹配
     * - "*.jsp" 扩展名匹配
     * - "/" 默认匹配
     */
    private boolean matchesMapping(String path, String mapping) {
      // Same rules as the manager's matchesMapping, repeated here because this static class cannot
      // call that instance method.
      if (mapping.equals(path)) {
        return true;
      }
      if (mapping.endsWith("/*")) {
        String prefix = mapping.substring(0, mapping.length() - 2);
        return path.equals(prefix) || path.startsWith(prefix + "/");
      }
      if (mapping.startsWith("*.")) {
        String ext = mapping.substring(1);
        return path.endsWith(ext);
      }
      if (mapping.equals("/")) {
        return true;
      }
      return false;
    }

    /**
     * Live map shared with the config built in init and with the registration views, so parameters
     * added after init are still seen through getInitParameter.
     */
    public Map<String, String> getInitParameters() {
      return initParameters;
    }

    public int getLoadOnStartup() {
      return loadOnStartup;
    }

    public void setLoadOnStartup(int loadOnStartup) {
      this.loadOnStartup = loadOnStartup;
    }

    /**
     * 初始化 Servlet（传递 ServletConfig）
     */
    public void init(ServletContext servletContext) throws ServletException {
      // The config reads name, context and the live initParameters map at call time rather than
      // copying them.
      ServletConfig config =
          new ServletConfig() {
            @Override
            public String getServletName() {
              return name;
            }

            @Override
            public ServletContext getServletContext() {
              return servletContext;
            }

            @Override
            public String getInitParameter(String name) {
              return initParameters.get(name);
            }

            @Override
            public Enumeration<String> getInitParameterNames() {
              return Collections.enumeration(initParameters.keySet());
            }
          };
      servlet.init(config);
      // Written last, so a thread in buildFilterChain that reads a non-null config through the
      // volatile field also sees everything init did.
      servletConfig = config;
    }

    public ServletConfig getServletConfig() {
      return servletConfig;
    }
  }

  /**
   * Filter Holder — 封装 Filter 实例、URL 映射和初始化参数
   */
  public static class FilterHolder {

    private final String name;
    private final Filter filter;
    /**
     * Checked before servletNames in matches; when this set and servletNames are both empty the
     * filter matches every request.
     */
    private final Set<String> urlPatterns = new LinkedHashSet<>();
    private final Set<String> servletNames = new LinkedHashSet<>();
    private final Map<String, String> initParameters = new HashMap<>();
    private boolean asyncSupported = false;
    /**
     * REQUEST only by default, so FORWARD, INCLUDE and ERROR dispatches skip this filter until a
     * mapping call supplies other types.
     */
    private EnumSet<DispatcherType> dispatcherTypes = EnumSet.of(DispatcherType.REQUEST);

    public FilterHolder(String name, Filter filter) {
      this.name = name;
      this.filter = filter;
    }

    /** 设置异步支持标志 */
    public void setAsyncSupported(boolean asyncSupported) {
      this.asyncSupported = asyncSupported;
    }

    /** @return 是否支持异步操作 */
    public boolean isAsyncSupported() {
      return asyncSupported;
    }

    public String getName() {
      return name;
    }

    public Filter getFilter() {
      return filter;
    }

    public Set<String> getUrlPatterns() {
      return urlPatterns;
    }

    public Map<String, String> getInitParameters() {
      return initParameters;
    }

    /**
     * 判断请求路径是否匹配此 Filter（无 servletName 信息，REQUEST 分发类型）
     */
    public boolean matches(String servletPath) {
      // With no servlet name and no target servlet, only URL patterns or an empty rule set can
      // match here.
      return matches(servletPath, null, null, DispatcherType.REQUEST);
    }

    /**
     * 判断请求是否匹配此 Filter：
     * 1. dispatcherType 不在 Filter 的 dispatcherTypes 允许列表中时不匹配
     * 2. 请求路径命中 urlPatterns 时匹配
     * 3. 显式传入的 servletName 或 targetServlet 的名称在 servletNames 中时匹配
     * 4. 既没有 urlPatterns 也没有 servletNames 时匹配所有请求
     *
     * @param servletPath URL 路径
     * @param servletName 显式指定的 Servlet 名称（null 表示由 targetServlet 决定）
     * @param targetServlet 目标 Servlet（已解析，用于 Servlet 感知过滤）
     * @param dispatcherType 当前分发类型
     * @return 是否匹配
     */
    public boolean matches(String servletPath, String servletName, ServletHolder targetServlet,
                           DispatcherType dispatcherType) {
      // 1. DispatcherType 过滤
      if (dispatcherType != null && dispatcherTypes != null
            && !dispatcherTypes.contains(dispatcherType)) {
        // A null dispatcherType skips this check; dispatcherTypes itself never becomes null or
        // empty, since setDispatcherTypes ignores such input.
        return false;
      }

      // 2. URL 匹配：请求路径命中 filter 的 urlPatterns 规则
      if (!urlPatterns.isEmpty() && servletPath != null) {
        // A null servletPath skips URL matching, leaving only servlet-name rules or the catch-all;
        // with patterns but no servlet names, a path that hits no pattern does not match.
        for (String pattern : urlPatterns) {
          if (matchesPattern(servletPath, pattern)) {
            return true;
          }
        }
      }

      // 3. Servlet 匹配：Filter 只处理它感兴趣的 Servlet 的请求
      if (!servletNames.isEmpty()) {
        // 优先检查显式传入的 servletName
        if (servletName != null && servletNames.contains(servletName)) {
          // The explicit name is tried first but is not exclusive: if it is not listed, a target
          // servlet whose name is listed still makes the filter match.
          return true;
        }
        // 回退：检查已解析的目标 Servlet
        if (targetServlet != null && servletNames.contains(targetServlet.getName())) {
          return true;
        }
      }

      // 4. 无任何规则（既没有 urlPatterns 也没有 servletNames）的 Filter 是全局 Filter，
      //    匹配所有 Servlet
      return urlPatterns.isEmpty() && servletNames.isEmpty();
    }

    /** 获取此 Filter 映射的 Servlet 名称列表 */
    public Set<String> getServletNames() {
      return servletNames;
    }

    /** 获取此 Filter 允许的 DispatcherType 集合 */
    public EnumSet<DispatcherType> getDispatcherTypes() {
      return dispatcherTypes;
    }

    /** 设置 DispatcherType 集合（null 或空集合时保持不变） */
    public void setDispatcherTypes(EnumSet<DispatcherType> types) {
      // Copies the given set, so later changes to the caller's EnumSet do not reach this filter;
      // the whole set is replaced, not merged, e.g. REQUEST followed by {FORWARD} leaves only
      // FORWARD.
      if (types != null && !types.isEmpty()) {
        this.dispatcherTypes = EnumSet.copyOf(types);
      }
    }

    private boolean matchesPattern(String path, String pattern) {
      if (pattern.equals(path)) {
        return true;
      }
      if (pattern.endsWith("/*")) {
        String prefix = pattern.substring(0, pattern.length() - 2);
        return path.equals(prefix) || path.startsWith(prefix + "/");
      }
      if (pattern.startsWith("*.")) {
        return path.endsWith(pattern.substring(1));
      }
      return false;
    }

    /**
     * 初始化 Filter（传递 FilterConfig）
     */
    public void init(ServletContext servletContext) throws ServletException {
      // Reads the live initParameters like the servlet config, but nothing records that init ran;
      // a throw propagates to the caller, which in initialize() drops the filter.
      FilterConfig config =
          new FilterConfig() {
            @Override
            public String getFilterName() {
              return name;
            }

            @Override
            public ServletContext getServletContext() {
              return servletContext;
            }

            @Override
            public String getInitParameter(String name) {
              return initParameters.get(name);
            }

            @Override
            public Enumeration<String> getInitParameterNames() {
              return Collections.enumeration(initParameters.keySet());
            }
          };
      filter.init(config);
    }
  }

  // ========== Registration 实现类 ==========

  private static class DynamicServletRegistration implements ServletRegistration.Dynamic {

    /**
     * The registration keeps no state of its own: every call reads or writes this holder, so the
     * registration and findServlet always see the same mappings and parameters.
     */
    private final ServletHolder holder;

    DynamicServletRegistration(ServletHolder holder) {
      this.holder = holder;
    }

    @Override
    public void setLoadOnStartup(int loadOnStartup) {
      holder.setLoadOnStartup(loadOnStartup);
    }

    @Override
    public Set<String> setServletSecurity(ServletSecurityElement constraint) {
      // Stored as given and applied by ServletHolder.permits; the empty result reports no patterns
      // as conflicting.
      holder.servletSecurity = constraint;
      return Collections.emptySet();
    }

    @Override
    public void setMultipartConfig(MultipartConfigElement multipartConfig) {
      // Overwrites any @MultipartConfig default taken in the holder constructor.
      holder.multipartConfig = multipartConfig;
    }

    @Override
    public Set<String> addMapping(String... urlPatterns) {
      Set<String> added = new HashSet<>();
      for (String pattern : urlPatterns) {
        // Only patterns new to the holder are returned, e.g. adding "/a" and "/b" when "/a" exists
        // returns {"/b"}, and both stay mapped.
        if (holder.urlMappings.add(pattern)) {
          added.add(pattern);
        }
      }
      return added;
    }

    /**
     * The role is not stored, and getRunAsRole here returns null.
     */
    @Override
    public void setRunAsRole(String roleName) {}

    @Override
    public void setAsyncSupported(boolean isAsyncSupported) {
      holder.setAsyncSupported(isAsyncSupported);
    }

    @Override
    public String getRunAsRole() {
      return null;
    }

    @Override
    public String getName() {
      return holder.name;
    }

    @Override
    public Collection<String> getMappings() {
      // Read-only view of the live mapping set, so later addMapping calls show up in it.
      return Collections.unmodifiableSet(holder.urlMappings);
    }

    @Override
    public String getClassName() {
      return holder.servlet.getClass().getName();
    }

    @Override
    public boolean setInitParameter(String name, String value) {
      // An existing parameter is never overwritten: the call returns false and keeps the old
      // value.
      if (holder.initParameters.containsKey(name)) {
        return false;
      }
      holder.initParameters.put(name, value);
      return true;
    }

    @Override
    public String getInitParameter(String name) {
      return holder.initParameters.get(name);
    }

    @Override
    public Set<String> setInitParameters(Map<String, String> initParameters) {
      // Non-conflicting entries are applied even when some keys conflict, e.g. existing {a} and
      // input {a, b} adds b and returns {a}.
      Set<String> conflicts = new HashSet<>();
      for (var entry : initParameters.entrySet()) {
        if (holder.initParameters.containsKey(entry.getKey())) {
          conflicts.add(entry.getKey());
        } else {
          holder.initParameters.put(entry.getKey(), entry.getValue());
        }
      }
      return conflicts;
    }

    @Override
    public Map<String, String> getInitParameters() {
      // A copy, so changing the result does not touch the holder.
      return new HashMap<>(holder.initParameters);
    }
  }

  /**
   * Non-dynamic view returned by getServletRegistration(s), backed by the holder in the same way
   * as DynamicServletRegistration but without load-on-startup, security or multipart settings.
   */
  private static class ServletRegistrationImpl implements ServletRegistration {

    private final ServletHolder holder;

    ServletRegistrationImpl(ServletHolder holder) {
      this.holder = holder;
    }

    @Override
    public String getName() {
      return holder.name;
    }

    @Override
    public String getClassName() {
      return holder.servlet.getClass().getName();
    }

    @Override
    public boolean setInitParameter(String name, String value) {
      if (holder.initParameters.containsKey(name)) {
        return false;
      }
      holder.initParameters.put(name, value);
      return true;
    }

    @Override
    public String getInitParameter(String name) {
      return holder.initParameters.get(name);
    }

    @Override
    public Set<String> setInitParameters(Map<String, String> initParameters) {
      Set<String> conflicts = new HashSet<>();
      for (var entry : initParameters.entrySet()) {
        if (holder.initParameters.containsKey(entry.getKey())) {
          conflicts.add(entry.getKey());
        } else {
          holder.initParameters.put(entry.getKey(), entry.getValue());
        }
      }
      return conflicts;
    }

    @Override
    public Map<String, String> getInitParameters() {
      return new HashMap<>(holder.initParameters);
    }

    @Override
    public String getRunAsRole() {
      return null;
    }

    @Override
    public Set<String> addMapping(String... urlPatterns) {
      Set<String> added = new HashSet<>();
      for (String pattern : urlPatterns) {
        if (holder.urlMappings.add(pattern)) {
          added.add(pattern);
        }
      }
      return added;
    }

    @Override
    public Collection<String> getMappings() {
      return Collections.unmodifiableSet(holder.urlMappings);
    }
  }

  /**
   * Filter counterpart of DynamicServletRegistration, writing patterns, servlet names, dispatcher
   * types and parameters into the FilterHolder that buildFilterChain matches against.
   */
  private static class DynamicFilterRegistration implements FilterRegistration.Dynamic {

    private final FilterHolder holder;

    DynamicFilterRegistration(FilterHolder holder) {
      this.holder = holder;
    }

    @Override
    public void addMappingForUrlPatterns(EnumSet<DispatcherType> dispatcherTypes,
                                         boolean isMatchAfter, String... urlPatterns) {
      // 保存 DispatcherType 允许列表到 FilterHolder
      if (dispatcherTypes != null) {
        // A null set keeps the current types; a non-null one replaces them for all of this
        // filter's patterns and names at once, since the holder keeps a single set.
        holder.setDispatcherTypes(dispatcherTypes);
      }
      // Patterns go into the holder's insertion-ordered set; duplicates are dropped and nothing
      // reports them.
      for (String pattern : urlPatterns) {
        holder.urlPatterns.add(pattern);
      }
    }

    @Override
    public void setAsyncSupported(boolean isAsyncSupported) {
      holder.setAsyncSupported(isAsyncSupported);
    }

    @Override
    public void addMappingForServletNames(EnumSet<DispatcherType> dispatcherTypes,
                                          boolean isMatchAfter, String... servletNames) {
      // 同上，保存 DispatcherType 允许列表
      if (dispatcherTypes != null) {
        holder.setDispatcherTypes(dispatcherTypes);
      }
      for (String name : servletNames) {
        holder.servletNames.add(name);
      }
    }

    @Override
    public Collection<String> getServletNameMappings() {
      // Returns the holder's live set itself, not a copy.
      return holder.servletNames;
    }

    @Override
    public Collection<String> getUrlPatternMappings() {
      return holder.urlPatterns;
    }

    @Override
    public String getName() {
      return holder.name;
    }

    @Override
    public String getClassName() {
      return holder.filter.getClass().getName();
    }

    @Override
    public boolean setInitParameter(String name, String value) {
      if (holder.initParameters.containsKey(name)) {
        return false;
      }
      holder.initParameters.put(name, value);
      return true;
    }

    @Override
    public String getInitParameter(String name) {
      return holder.initParameters.get(name);
    }

    @Override
    public Set<String> setInitParameters(Map<String, String> initParameters) {
      Set<String> conflicts = new HashSet<>();
      for (var entry : initParameters.entrySet()) {
        if (holder.initParameters.containsKey(entry.getKey())) {
          conflicts.add(entry.getKey());
        } else {
          holder.initParameters.put(entry.getKey(), entry.getValue());
        }
      }
      return conflicts;
    }

    @Override
    public Map<String, String> getInitParameters() {
      return new HashMap<>(holder.initParameters);
    }
  }

  /**
   * Non-dynamic view from getFilterRegistration(s); its mapping methods still change the live
   * holder and so affect later chains.
   */
  private static class FilterRegistrationImpl implements FilterRegistration {

    private final FilterHolder holder;

    FilterRegistrationImpl(FilterHolder holder) {
      this.holder = holder;
    }

    @Override
    public String getName() {
      return holder.name;
    }

    @Override
    public String getClassName() {
      return holder.filter.getClass().getName();
    }

    @Override
    public boolean setInitParameter(String name, String value) {
      if (holder.initParameters.containsKey(name)) {
        return false;
      }
      holder.initParameters.put(name, value);
      return true;
    }

    @Override
    public String getInitParameter(String name) {
      return holder.initParameters.get(name);
    }

    @Override
    public Set<String> setInitParameters(Map<String, String> initParameters) {
      Set<String> conflicts = new HashSet<>();
      for (var entry : initParameters.entrySet()) {
        if (holder.initParameters.containsKey(entry.getKey())) {
          conflicts.add(entry.getKey());
        } else {
          holder.initParameters.put(entry.getKey(), entry.getValue());
        }
      }
      return conflicts;
    }

    @Override
    public Map<String, String> getInitParameters() {
      return new HashMap<>(holder.initParameters);
    }

    @Override
    public Collection<String> getUrlPatternMappings() {
      return holder.urlPatterns;
    }

    @Override
    public void addMappingForUrlPatterns(EnumSet<DispatcherType> dispatcherTypes,
                                         boolean isMatchAfter, String... urlPatterns) {
      // Passed through without a null check; setDispatcherTypes itself ignores null or empty sets.
      holder.setDispatcherTypes(dispatcherTypes);
      for (String pattern : urlPatterns) {
        holder.urlPatterns.add(pattern);
      }
    }

    @Override
    public void addMappingForServletNames(EnumSet<DispatcherType> dispatcherTypes,
                                          boolean isMatchAfter, String... servletNames) {
      holder.setDispatcherTypes(dispatcherTypes);
      for (String name : servletNames) {
        holder.servletNames.add(name);
      }
    }

    @Override
    public Collection<String> getServletNameMappings() {
      return holder.servletNames;
    }
  }

  // ========== 默认 Servlet（当没有匹配的 Servlet 时返回 404） ==========

  private static class DefaultServlet implements Servlet {
    @Override
    public void init(ServletConfig config) {}

    @Override
    public ServletConfig getServletConfig() {
      return null;
    }

    @Override
    public void service(ServletRequest req, ServletResponse res) {
      // The 404 status is set only on HTTP responses; the body text is written either way.
      if (res instanceof HttpServletResponse) {
        ((HttpServletResponse) res).setStatus(HttpServletResponse.SC_NOT_FOUND);
      }
      // A failure getting or writing the body is swallowed, so it does not propagate out of the
      // chain.
      try {
        res.getWriter().write("404 Not Found");
      } catch (Exception ignored) {
      }
    }

    @Override
    public String getServletInfo() {
      return "Default Servlet";
    }

    @Override
    public void destroy() {}
  }
}
