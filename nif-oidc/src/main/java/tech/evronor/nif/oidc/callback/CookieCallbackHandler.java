/*
 * Finishes an OpenID Connect login on the server when the provider redirects back. It first
 * validates state, then exchanges the code together with the PKCE verifier and nonce cookies
 * written by OpenIDConnectController. It registers the returned user with AuthService and clears
 * the nonce and verifier cookies. Finally it redirects to the decoded from cookie if that address
 * passes the allow-list, otherwise to loginSuccessUrl.
 */
package tech.evronor.nif.oidc.callback;

import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import java.io.IOException;
import java.net.URLDecoder;

import lombok.RequiredArgsConstructor;

import org.nutz.json.Json;
import org.nutz.json.JsonFormat;
import org.nutz.lang.Lang;
import org.nutz.log.Logs;

import tech.evronor.nif.auth.service.AuthService;
import tech.evronor.nif.auth.service.AuthUser;
import tech.evronor.nif.auth.service.Cookies;
import tech.evronor.nif.oidc.OpenIDConnectController;
import tech.evronor.nif.oidc.service.OpenIDConnectService;

@RequiredArgsConstructor
public class CookieCallbackHandler implements CallbackHandler {


    private final String loginSuccessUrl;

    private final OpenIDConnectService openIDConnectService;

    private final AuthService authService;

    private final boolean backToPreLogin;
    /**
     * state 校验开关
     */
    private final boolean stateCheckEnabled;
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
     * Also used by removeCookie, so deletion cookies carry the same SameSite attribute as the
     * cookies the controller set.
     */
    @Override
    public String cookieSameSite() {
        return cookieSameSite;
    }

    @Override
    public void handle(HttpServletRequest request, HttpServletResponse response) {
        if (!validateState(request, response, stateCheckEnabled)) {
            throw Lang.makeThrow("state 校验失败，疑似登录 CSRF 攻击");
        }
        String codeVerifier = Cookies.getCookieValue(request, OpenIDConnectController.PKCE_CODE_VERIFIER);
        AuthUser user = openIDConnectService.login(code(request, response), codeVerifier, Cookies.getCookieValue(request, OpenIDConnectController.NONCE_COOKIE));
        Logs.get().debugf("login user: %s", Json.toJson(user, JsonFormat.compact()));
        // An empty or anonymous result aborts before authService.login, so no session is created
        // for a failed exchange.
        if (Lang.isEmpty(user) || user.isAnonymous()) {
            throw Lang.makeThrow("login fail user is null");
        }

        try {
            authService.login(user);
            removeCookie(response, OpenIDConnectController.NONCE_COOKIE);
            removeCookie(response, OpenIDConnectController.PKCE_CODE_VERIFIER);

            String from = from(request);
            String decodedFrom = null;
            // The cookie was URL-encoded by the controller and comes back from the client, so it
            // is decoded and checked against the allow-list again. For example, "%2Fhome" decodes
            // to "/home", and a decoded address that fails the check falls back to
            // loginSuccessUrl.
            if (Lang.isNotEmpty(from) && backToPreLogin) {
                decodedFrom = URLDecoder.decode(from, "UTF-8");
                if (redirectCheckEnabled && !CallbackHandler.isSafeRedirectUrl(decodedFrom, redirectAllowedHost)) {
                    Logs.get().debugf("from 回跳地址未通过安全校验，回退默认页: %s", decodedFrom);
                    decodedFrom = null;
                }
            }
            String url = Lang.isNotEmpty(decodedFrom) ? decodedFrom : loginSuccessUrl;
            response.sendRedirect(url);
        } catch (IOException e) {
            // An IOException from sendRedirect or from URLDecoder.decode is rethrown unchecked,
            // after the user has already been logged in.
            throw Lang.wrapThrow(e);
        }
    }

    private void removeCookie(HttpServletResponse response, String name) {
        Cookies.addCookie(response, name, null, 0, Cookies.CookieOptions.builder().httpOnly(true).secure(true).sameSite(cookieSameSite()).build());
    }

    public String from(HttpServletRequest request) {
        return Cookies.getCookieValue(request, OpenIDConnectController.FROM_COOKIE);
    }
}
