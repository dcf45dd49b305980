package tech.evronor.nif.oidc.callback;

import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import java.net.URI;
import java.net.URISyntaxException;

import org.nutz.lang.Strings;

import tech.evronor.nif.auth.service.Cookies;
import tech.evronor.nif.oidc.OpenIDConnectController;

/**
 * OIDC 认证中心回调处理
 */
public interface CallbackHandler {

    /**
     * 处理认证中心回调
     *
     * @param request  请求
     * @param response 响应
     */
    void handle(HttpServletRequest request, HttpServletResponse response);

    /**
     * SameSite cookie 属性
     */
    default String cookieSameSite() {
        return "Lax";
    }

    /**
     * 认证中心回传的授权码
     */
    default String code(HttpServletRequest request, HttpServletResponse response) {
        return request.getParameter("code");
    }

    /**
     * 认证中心回传的 state
     */
    default String state(HttpServletRequest request, HttpServletResponse response) {
        return request.getParameter("state");
    }

    /**
     * 校验 state 参数与 state cookie 一致；不删除 cookie（REDIRECT 流程回调与前端登录各校验一次）。
     *
     * @param enabled 校验开关，关闭时总是通过
     * @return 是否通过
     */
    default boolean validateState(HttpServletRequest request, HttpServletResponse response, boolean enabled) {
        if (!enabled) {
            return true;
        }
        String expected = Cookies.getCookieValue(request, OpenIDConnectController.STATE_COOKIE);
        return Strings.isNotBlank(expected) && expected.equals(state(request, response));
    }

    /**
     * 回跳地址是否安全：无 scheme、无 host 的站内相对地址，或 host 为 {@code allowedHost} 的 http(s) 地址。
     *
     * @param url         回跳地址
     * @param allowedHost 允许的 host，为空时只允许相对地址
     * @return 是否安全
     */
    static boolean isSafeRedirectUrl(String url, String allowedHost) {
        if (Strings.isBlank(url) || url.indexOf('\\') >= 0 || url.chars().anyMatch(Character::isISOControl)) {
            return false;
        }
        try {
            URI uri = new URI(url.trim());
            if (uri.getScheme() == null) {
                return uri.getRawAuthority() == null;
            }
            return ("http".equalsIgnoreCase(uri.getScheme()) || "https".equalsIgnoreCase(uri.getScheme()))
                    && Strings.isNotBlank(allowedHost)
                    && allowedHost.equalsIgnoreCase(uri.getHost());
        } catch (URISyntaxException e) {
            return false;
        }
    }
}
