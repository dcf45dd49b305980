/*
 * Implements the OpenID Connect login, logout and current-user endpoints under /oauth2/oidc. Both
 * login-start endpoints follow the same sequence. They pick the pre-login address from the "from"
 * parameter or the referer and store it in a cookie. They fill any missing PKCE verifier, state or
 * nonce with a random value and write all three as short-lived cookies. Then they ask
 * OpenIDConnectService for the authorization URL, which they either return or redirect to. POST
 * login and the CallbackHandler implementations read these same cookies back, so the cookie-name
 * constants are shared with those classes.
 */
package tech.evronor.nif.oidc;

import io.swagger.v3.oas.annotations.Hidden;
import io.swagger.v3.oas.annotations.Operation;
import io.swagger.v3.oas.annotations.Parameter;
import io.swagger.v3.oas.annotations.tags.Tag;

import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

import lombok.RequiredArgsConstructor;

import org.nutz.lang.Lang;
import org.nutz.lang.Strings;
import org.nutz.lang.random.R;
import org.nutz.log.Logs;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RestController;

import tech.evronor.nif.auth.AuthenticationException;
import tech.evronor.nif.auth.service.AuthService;
import tech.evronor.nif.auth.service.AuthUser;
import tech.evronor.nif.auth.service.Cookies;
import tech.evronor.nif.oidc.callback.CallbackHandler;
import tech.evronor.nif.oidc.service.OpenIDConnectService;
import tech.evronor.nif.oidc.service.UserInfoEnhancer;
import tech.evronor.nif.web.xss.XssIgnore;
import tech.evronor.nif.web.xss.utils.XssFilters;

@RestController
@RequestMapping("/oauth2/oidc")
@Tag(name = "oidc", description = "Open ID Connect")
@RequiredArgsConstructor
public class OpenIDConnectController {

    /**
     * Cookie name for the PKCE verifier; the request parameter carrying it is named
     * pkce_code_verifier instead, so the two names differ.
     */
    public static final String PKCE_CODE_VERIFIER = "codeVerifier";

    /**
     * state cookie 名
     */
    public static final String STATE_COOKIE = "state";

    /**
     * nonce cookie 名
     */
    public static final String NONCE_COOKIE = "nonce";

    /**
     * Cookie holding the URL-encoded pre-login address, read back by CookieCallbackHandler.from.
     */
    public static final String FROM_COOKIE = "from";

    private final OpenIDConnectService openIDConnectService;
    private final CallbackHandler callbackHandler;
    private final AuthService authService;
    /**
     * When false, resolveSafeFrom returns null at once, so no from cookie is ever written.
     */
    private final boolean backToPreLogin;
    private final UserInfoEnhancer userInfoEnhancer;
    /**
     * 登录前地址 redirect 白名单
     */
    private final String redirectAllowedHost;
    /**
     * 总开关；关闭时跳过白名单校验
     */
    private final boolean redirectCheckEnabled;
    /**
     * SameSite cookie 属性
     */
    private final String cookieSameSite;
    /**
     * state 校验开关
     */
    private final boolean stateCheckEnabled;

    /**
     * Returns the authorization URL as text for a front end to navigate to; the cookies set on
     * this response must travel with the browser to the provider callback.
     */
    @GetMapping("login-url")
    @Operation(summary = "获取登录地址")
    @XssIgnore
    public String loginUrl(HttpServletRequest request,
                           HttpServletResponse response,
                           @Parameter(description = "登录前地址") @RequestParam(required = false) String from,
                           @Parameter(description = "PKCE") @RequestParam(required = false, name = "pkce_code_verifier") String codeVerifier,
                           @Parameter(description = "state") @RequestParam(required = false) String state,
                           @Parameter(description = "nonce") @RequestParam(required = false) String nonce) throws UnsupportedEncodingException {
        // These checks run before anything is written, so a rejected nonce or state throws
        // IllegalArgumentException and the response carries no cookies.
        checkXSS(nonce, "nonce");
        checkXSS(state, "state");
        String safeFrom = resolveSafeFrom(request, from);
        writeFromCookie(response, safeFrom);
        // Cookies are written before the URL is built, so the verifier, state and nonce in the
        // cookies always match the ones embedded in the returned URL.
        String finalCodeVerifier = resolveOrGenerate(codeVerifier);
        String finalState      = resolveOrGenerate(state);
        String finalNonce      = resolveOrGenerate(nonce);
        writeSessionCookies(response, finalCodeVerifier, finalState, finalNonce);
        return openIDConnectService.loginUrl(finalState, finalNonce, finalCodeVerifier);
    }

    /**
     * Redirecting form of loginUrl: same from/verifier/state/nonce cookie sequence, but the
     * browser is sent straight to the provider.
     */
    @GetMapping("login")
    @Hidden
    public void login(@Parameter(description = "登录前地址") @RequestParam(required = false) String from,
                      @Parameter(description = "PKCE") @RequestParam(required = false, name = "pkce_code_verifier") String codeVerifier,
                      @RequestParam(required = false) String state,
                      @RequestParam(required = false) String nonce,
                      HttpServletResponse response,
                      HttpServletRequest request) throws IOException {
        String safeFrom = resolveSafeFrom(request, from);
        writeFromCookie(response, safeFrom);
        String finalCodeVerifier = resolveOrGenerate(codeVerifier);
        String finalState      = resolveOrGenerate(state);
        String finalNonce      = resolveOrGenerate(nonce);
        writeSessionCookies(response, finalCodeVerifier, finalState, finalNonce);

        response.sendRedirect(openIDConnectService.loginUrl(finalState, finalNonce, finalCodeVerifier));
    }

    /**
     * Clears the local session first, then hands back the provider's logout URL, so the local
     * logout happens even if the caller never follows the URL.
     */
    @GetMapping("logout-url")
    @Operation(summary = "获取登出地址")
    @XssIgnore
    public String logoutUrl() {
        authService.logout();
        return openIDConnectService.logoutUrl();
    }

    @GetMapping("logout")
    @Operation(summary = "退出登录")
    public void logout(HttpServletResponse response) throws IOException {
        authService.logout();
        response.sendRedirect(openIDConnectService.logoutUrl());
    }

    @GetMapping("callback")
    @Hidden
    public void callback(HttpServletRequest request, HttpServletResponse response) {
        callbackHandler.handle(request, response);
    }

    /**
     * Completes a login whose code was forwarded to the front end, as done by
     * RedirectToFrontCallbackHandler. State is checked through the configured handler before the
     * code is exchanged. The code may be null, since it is not required, and it is passed on to
     * the service as is.
     */
    @PostMapping("login")
    @Operation(summary = "登录")
    public AuthUser login(@Parameter(description = "code") @RequestParam(required = false) String code,
                          HttpServletRequest request,
                          HttpServletResponse response) {
        if (!callbackHandler.validateState(request, response, stateCheckEnabled)) {
            throw Lang.makeThrow("state 校验失败，疑似登录 CSRF 攻击");
        }
        String codeVerifier = Cookies.getCookieValue(request, PKCE_CODE_VERIFIER);
        AuthUser user = openIDConnectService.login(code, codeVerifier, Cookies.getCookieValue(request, NONCE_COOKIE));
        // A null value with age 0 removes the cookie, so the nonce and verifier cannot be reused
        // for a second exchange.
        addCookie(response, NONCE_COOKIE, null, 0);
        addCookie(response, PKCE_CODE_VERIFIER, null, 0);
        return user;
    }

    @GetMapping("current-user")
    @Operation(summary = "当前登录用户")
    public AuthUser currentUser() {
        // An anonymous user is rejected with AuthenticationException; only signed-in users reach
        // the enhancer.
        AuthUser user = authService.user();
        if (user.isAnonymous()) {
            throw Lang.makeThrow(AuthenticationException.class, "用户未登录");
        }
        return userInfoEnhancer.enhance(user);
    }

    /**
     * Single point for cookie attributes: every cookie from this controller is httpOnly, secure
     * and uses the configured SameSite value.
     */
    public void addCookie(HttpServletResponse response, String name, String value, int age) {
        Cookies.addCookie(response, name, value, age, Cookies.CookieOptions.builder().httpOnly(true).secure(true).sameSite(cookieSameSite).build());
    }


    /**
     * 校验 String 类型参数，命中 XSS 风险时抛 IllegalArgumentException。
     */
    private void checkXSS(String value, String paramName) {
        if (XssFilters.hasXss(value)) {
            throw Lang.makeThrow(IllegalArgumentException.class, "%s 参数被注入XSS", paramName);
        }
    }

    /**
     * 解析并安全校验 {@code from} 参数（为空时取 referer）；返回最终可写入 cookie 的值，不安全时返回 null，由调用方跳过 cookie 写入。
     */
    private String resolveSafeFrom(HttpServletRequest request, String from) {
        // Returns null when the feature is off or no candidate passes. A non-empty but rejected
        // from does not fall back to the referer. For example, from pointing to a host outside
        // redirectAllowedHost, with checking enabled, yields null even if the referer would pass.
        if (!backToPreLogin) {
            return null;
        }
        if (Lang.isNotEmpty(from)) {
            if (redirectCheckEnabled && !CallbackHandler.isSafeRedirectUrl(from, redirectAllowedHost)) {
                Logs.get().debugf("from 地址未通过安全校验，忽略: %s", from);
                return null;
            }
            return from;
        }
        // The referer is consulted only when from is empty, and it is subject to the same
        // allow-list check unless checking is disabled.
        String referer = request.getHeader("referer");
        if (Lang.isNotEmpty(referer) && (!redirectCheckEnabled || CallbackHandler.isSafeRedirectUrl(referer, redirectAllowedHost))) {
            return referer;
        }
        return null;
    }

    /**
     * 安全校验通过后才写 from cookie。
     */
    private void writeFromCookie(HttpServletResponse response, String safeFrom) throws UnsupportedEncodingException {
        // Null means nothing is written. The value is URL-encoded in UTF-8 so characters such as
        // ?, & and = fit in a cookie; for example, "/a?b=1" becomes "%2Fa%3Fb%3D1", which
        // CookieCallbackHandler decodes.
        if (safeFrom != null) {
            Logs.get().debug(safeFrom);
            addCookie(response, FROM_COOKIE, URLEncoder.encode(safeFrom, "UTF-8"), 5);
        }
    }

    /**
     * 空/blank 值即时生成 UU16。
     */
    private String resolveOrGenerate(String value) {
        // Whitespace-only input counts as blank and is replaced by R.UU16(), so callers always get
        // a non-blank value.
        return Strings.isBlank(value) ? R.UU16() : value;
    }

    /**
     * 写入会话级 cookie：{@code codeVerifier} + state + nonce。
     */
    private void writeSessionCookies(HttpServletResponse response, String codeVerifier, String state, String nonce) {
        // All three cookies share one age so they expire together; the provider callback or POST
        // login must arrive before then, or the cookie lookups find nothing.
        final int SESSION_COOKIE_AGE = 5;
        addCookie(response, PKCE_CODE_VERIFIER, codeVerifier, SESSION_COOKIE_AGE);
        addCookie(response, STATE_COOKIE, state, SESSION_COOKIE_AGE);
        addCookie(response, NONCE_COOKIE, nonce, SESSION_COOKIE_AGE);
    }
}
