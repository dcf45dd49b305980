package tech.evronor.nif.auth.service;

import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import java.util.List;
import java.util.Optional;

import org.nutz.lang.Lang;
import org.nutz.lang.Strings;
import org.nutz.log.Logs;
import org.springframework.http.HttpHeaders;
import org.springframework.util.AntPathMatcher;
import org.springframework.util.PathMatcher;
import org.springframework.util.StringUtils;

import tech.evronor.nif.auth.jwt.JWTDecoder;
import tech.evronor.nif.auth.jwt.JWTEncoder;

/**
 * Subclasses supply the request, response, JWT codec and user lookup. Cookie names, lifetimes and
 * flags come from cookieSettings().
 */
public abstract class HttpServletAuthService implements AuthService {

    protected static final String TOKEN_EXPIRED = "Token已过期!";

    /**
     * 获取当前 HTTP 请求
     *
     * @return 当前请求
     */
    public abstract HttpServletRequest getRequest();

    /**
     * 获取当前 HTTP 响应
     *
     * @return 当前响应
     */
    public abstract HttpServletResponse getResponse();


    /**
     * 用户信息查询用户详情服务
     *
     * @return 用户信息查询用户详情服务
     */
    public abstract UserDetailService userDetailService();

    public abstract JWTEncoder jwtEncoder();

    public abstract JWTDecoder jwtDecoder();

    /**
     * Called several times per cookie write, so overrides should stay cheap and return consistent
     * values.
     */
    public CookieSettings cookieSettings() {
        return CookieSettings.builder()
                .build();
    }

    public String tokenKey() {
        return cookieSettings().getTokenCookieName();
    }

    public String refreshTokenKey() {
        return cookieSettings().getRefreshTokenCookieName();
    }

    /**
     * 获取token 优先从Cookie中读取 如果Cookie中没有则从Authorization Header中读取
     *
     * @return token
     */
    @Override
    public String token() {
        // Lookup order is cookie, then the Authorization header, then a header named like the
        // cookie, then the query only when allowed. A cookie always wins over a header.
        String token = Cookies.getCookieValue(getRequest(), tokenKey());
        // 优先从Cookie读取数据
        if (Strings.isBlank(token)) {
            token = getRequest().getHeader(authorizationHeaderKey());
        }
        if (Strings.isBlank(token)) {
            token = getRequest().getHeader(tokenKey());
        }
        if (Strings.isBlank(token) && allowQueryToken()) {
            token = getRequest().getParameter(tokenKey());
        }
        return normalizeToken(token);
    }

    /**
     * 规范化 token 的取值来源：
     * - null → ""
     * - 空白（空格/制表/换行等）→ ""
     * - 非空 → trim 去首尾空白；若以 "Bearer " 前缀（忽略大小写），再剥掉并 trim 一次
     */
    private static String normalizeToken(String raw) {
        if (Strings.isBlank(raw)) {
            return "";
        }
        String trimmed = raw.trim();
        // "Bearer xxx" 只在显式携带标准前缀时剥除，避免 "BearerXXX" 这种无分隔的 token 被误剥
        if (trimmed.regionMatches(true, 0, "Bearer", 0, 6)
                && trimmed.length() > 6
                && trimmed.charAt(6) == ' ') {
            // "Bearer    abc" becomes "abc". A bare "Bearer" has length 6 and is returned
            // unchanged.
            return trimmed.substring(7).trim();
        }
        return trimmed;
    }

    /**
     * 获取refresh token
     *
     * @return refresh token
     */
    @Override
    public String refreshToken() {
        String refreshToken = Cookies.getCookieValue(getRequest(), refreshTokenKey());
        // 优先从Cookie读取数据
        if (Strings.isBlank(refreshToken)) {
            refreshToken = getRequest().getHeader(refreshTokenKey());
        }
        if (Strings.isBlank(refreshToken) && allowQueryToken()) {
            refreshToken = getRequest().getParameter(refreshTokenKey());
        }
        // Unlike token(), no Bearer prefix is stripped, no trim is applied and the Authorization
        // header is never read.
        return Strings.isBlank(refreshToken) ? "" : refreshToken;
    }

    /**
     * 是否允许通过 query 参数传递 token / refresh token。默认 false。
     * 仅当存在合理业务理由（如签名图片链接、第三方回调）时可覆写为 true，并理解其明文暴露风险。
     */
    protected boolean allowQueryToken() {
        return false;
    }

    /**
     * Falls back whenever the access token is empty or fails verification. The refresh token
     * returned here is not verified.
     */
    public String tokenOrRefreshToken() {
        String token = token();
        if (Lang.isNotEmpty(token) && jwtDecoder().verify(token)) {
            return token;
        }
        return refreshToken();
    }

    /**
     * 从token或者refresh token中获取用户标识
     *
     * @return {@link String}
     */
    @Override
    public String subject() {
        // Verifies again because the fallback refresh token may be invalid. Any decoding exception
        // is logged at debug level and yields "".
        try {
            String token = tokenOrRefreshToken();
            if (Lang.isEmpty(token) || !jwtDecoder().verify(token)) {
                return "";
            }
            return jwtDecoder().subject(token);
        } catch (Exception e) {
            Logs.get().debug(e);
            return "";
        }
    }

    /**
     * 为用户签发普通token
     *
     * @param subject 用户信息标识
     * @return {@link String}
     */
    @Override
    public String token(String subject) {
        return jwtEncoder().token(subject);
    }

    /**
     * 为用户签发刷新token
     *
     * @param subject 用户信息标识
     * @return {@link String}
     */
    @Override
    public String refreshToken(String subject) {
        return jwtEncoder().refreshToken(subject);
    }

    /**
     * 登录
     *
     * @param user 用户信息
     * @return {@link AuthUser}
     */
    @Override
    public AuthUser login(AuthUser user) {
        // Each cookie gets its own lifetime in minutes from the settings.
        addCookie(cookieSettings().getTokenCookieName(), user.getToken(), cookieSettings().getTokenMinutes());
        addCookie(cookieSettings().getRefreshTokenCookieName(), user.getRefreshToken(), cookieSettings().getRefreshTokenMinutes());
        userDetailService().save(user);
        return user;
    }

    @Override
    public void logout() {
        // A null value with age 0 deletes both cookies. This only works because addCookie uses the
        // same path and domain as at login.
        addCookie(cookieSettings().getTokenCookieName(), null, 0);
        addCookie(cookieSettings().getRefreshTokenCookieName(), null, 0);
    }

    /**
     * 返回当前登录用户信息
     *
     * @return {@link AuthUser}
     */
    @Override
    public AuthUser user() {
        String token = token();
        String refreshToken = refreshToken();
        if (Strings.isBlank(token) && Strings.isBlank(refreshToken)) {
            Logs.get().debug("用户未登录,返回匿名用户");
            return AuthUser.anonymous();
        }
        // A present but unverifiable access token falls through to the refresh path, which may
        // rewrite cookies.
        if (Strings.isNotBlank(token) && jwtDecoder().verify(token)) {
            return userDetailService().userByToken(token);
        }
        return tryRefreshToken(refreshToken);
    }


    public AuthUser tryRefreshToken(String refreshToken) {
        if (Strings.isBlank(refreshToken) || !jwtDecoder().verify(refreshToken)) {
            Logs.get().debug("RefreshToken无效或已过期,返回匿名用户");
            return AuthUser.anonymous();
        }
        // The refresh token itself is handed to the lookup.
        AuthUser user = userDetailService().userByToken(refreshToken);
        if (user == null || user.isAnonymous()) {
            Logs.get().debug("用户不存在或已失效,返回匿名用户");
            return AuthUser.anonymous();
        }
        // Writes whatever tokens the looked-up user carries and restarts both cookie lifetimes.
        addCookie(cookieSettings().getTokenCookieName(), user.getToken(), cookieSettings().getTokenMinutes());
        addCookie(cookieSettings().getRefreshTokenCookieName(), user.getRefreshToken(), cookieSettings().getRefreshTokenMinutes());
        return user;
    }

    /**
     * httpOnly, secure, path, domain and SameSite come from cookieSettings().
     */
    public void addCookie(String name, String value, int age) {
        Cookies.addCookie(getResponse(), name, value, age,
                Cookies.CookieOptions.builder()
                        .httpOnly(cookieSettings().isHttpOnly())
                        .secure(cookieSettings().isSecure())
                        .path(cookieSettings().getPath())
                        .domain(cookieSettings().getDomain())
                        .sameSite(cookieSettings().getSameSite())
                        .build()
        );
    }

    /**
     * 用户是否认证，如果用户未认证则返回false
     *
     * @param withoutAuthenticationUrlRegulars 不需要认证的url模式
     * @return {@code true}被认证/{@code false}未被认证
     */
    @Override
    public boolean authentication(List<String> withoutAuthenticationUrlRegulars) {
        // Checks short-circuit in this order. A refresh token alone never authenticates, and no
        // cookie is reissued here.
        return skip()
                || pass(getRequest().getRequestURI(), withoutAuthenticationUrlRegulars)
                || authenticatedByAccessToken();
    }

    /**
     * 仅由 access token 判定是否已认证 —— 不看 refresh token。
     * <p>
     * 不经 {@link #tryRefreshToken(String)}，因此不会在认证判定时静默续签 Cookie。
     * access token 签名无效或解析不到有效用户即视为未认证。
     *
     * @return {@code true} 当前请求持有有效 access token
     */
    private boolean authenticatedByAccessToken() {
        String token = token();
        if (Strings.isBlank(token) || !jwtDecoder().verify(token)) {
            return false;
        }
        AuthUser user = userDetailService().userByToken(token);
        return user != null && !user.isAnonymous();
    }

    /**
     * 跳过用户认证，默认不跳过
     * <p>
     * 重写此方法将跳过用户认证，慎重重写,关闭用户认证会导致用户 无法感知到自己身份而使用系统，谨慎使用
     * </p>
     *
     * @return {@code true}跳过/{@code false}不跳过
     */
    public boolean skip() {
        return false;
    }

    /**
     * 授权请求头key
     * <p>
     * 一般不需要重写
     * </p>
     *
     * @return 授权请求头key
     */
    public String authorizationHeaderKey() {
        return HttpHeaders.AUTHORIZATION;
    }

    private static final PathMatcher ANT_MATCHER = new AntPathMatcher();

    /**
     * 判断请求路径是否命中白名单（不需要认证的url）。
     * <p>
     * 对原始 URI 去 query、去 matrix 参数后做 {@link StringUtils#cleanPath}；
     * 若路径包含 {@code %} 或归一化结果仍包含 {@code ..}，一律视为可疑路径，不放行。
     * 每条 pattern 以 Ant 风格独立匹配，首个命中即返回。
     *
     * @param uri                              请求uri
     * @param withoutAuthenticationUrlRegulars 不需要认证的url模式
     * @return {@code true}不需要认证/{@code false}需要认证
     */
    public boolean pass(String uri, List<String> withoutAuthenticationUrlRegulars) {
        String normalized = normalizeUri(uri);
        if (normalized == null) {
            return false;
        }
        // An empty list never passes; the list must not be null.
        for (String pattern : withoutAuthenticationUrlRegulars) {
            // 每条 pattern 独立匹配，首个命中即返回
            if (ANT_MATCHER.match(pattern, normalized)) {
                return true;
            }
        }
        return false;
    }

    /**
     * 规范化请求 URI：去 query / matrix 参数；若包含编码字符或路径穿越，返回 null 表示不放行。
     */
    private static String normalizeUri(String uri) {
        if (uri == null) {
            return null;
        }
        // Everything from the first '?' is dropped before matrix stripping and cleaning.
        int query = uri.indexOf('?');
        String raw = query >= 0 ? uri.substring(0, query) : uri;
        String path = stripMatrixParameters(raw);
        // 含 % 的路径视为可疑，不做解码，直接拒绝
        if (path.contains("%")) {
            return null;
        }
        String clean = StringUtils.cleanPath(path);
        // Any remaining "..", even inside a name like "/a..b", is rejected.
        if (clean.contains("..")) {
            return null;
        }
        return clean;
    }

    /**
     * 剔除 matrix 参数，例如 {@code /api/;admin=true/...} 中的 {@code ;admin=true} 段，
     * 在匹配前剔除以避免绕过白名单。
     */
    private static String stripMatrixParameters(String path) {
        if (path.indexOf(';') < 0) {
            return path;
        }
        // The -1 limit keeps trailing empty segments, so "/api;x=1/open/" becomes "/api/open/".
        String[] segments = path.split("/", -1);
        for (int i = 0; i < segments.length; i++) {
            int semi = segments[i].indexOf(';');
            if (semi >= 0) {
                segments[i] = segments[i].substring(0, semi);
            }
        }
        return String.join("/", segments);
    }

    /**
     * 返回当前登录用户的 Optional 包装
     *
     * @return {@link Optional}<{@link AuthUser}>
     */
    @Override
    public Optional<AuthUser> optionalUser() {
        // user() can only yield null when userByToken does on the access-token branch.
        return Optional.ofNullable(user());
    }
}
