/*
 * Binds the nif.oidc properties with defaults for the cookie, callback, check and timeout
 * settings, and derives two values: the identity server origin from the discovery URL and the
 * redirect URL from the callback settings.
 */
package tech.evronor.nif.starter.oidc;

import java.net.URI;

import lombok.Data;

import org.nutz.lang.Strings;
import org.springframework.boot.context.properties.ConfigurationProperties;

import tech.evronor.nif.auth.service.CookieSettings;

@Data
@ConfigurationProperties("nif.oidc")
public class OpenIDConnectConfigurationProperties {
    /**
     * 是否开启OIDC
     */
    boolean enabled = false;
    /**
     * OIDC认证中心发现端点
     */
    private String discoveryUrl;
    /**
     * 申请到的ID
     */
    private String clientId;
    /**
     * 申请到的密钥
     */
    private String clientSecret;
    /**
     * 认证完成之后的回调地址前缀
     */
    private String callbackPrefix;
    /**
     * 认证完成后的回调服务器内的地址
     */
    private String callback;

    public String iam() {
        URI uri = URI.create(this.discoveryUrl);
        return String.format("%s://%s", uri.getScheme(), uri.getAuthority());
    }

    public String getRedirectUrl() {
        return Strings.isEmpty(callback) ? String.format("%s/oauth2/oidc/callback", callbackPrefix) : callback;
    }

    /**
     * 认证成功后存储TOKEN的COOKIE配置
     */
    private CookieSettings cookieSettings = CookieSettings.builder().build();
    /**
     * 认证成功后重定向的地址
     */
    private String handlerSuccessPage;
    /**
     * 认证成功后的回调类型
     */
    private Type callbackHandlerType = Type.REDIRECT;
    /**
     * 认证成功后是否重定向回原来的页面
     */
    private boolean backToPreLogin = true;
    /**
     * 是否开启state验证
     */
    private boolean stateCheckEnabled = true;
    /**
     * 是否开启ID TOKEN验证
     */
    private boolean idTokenCheckEnabled = true;
    /**
     * 是否开启重定向检查
     */
    private boolean redirectCheckEnabled = true;
    /**
     * IAM请求超时时间 毫秒
     */
    private int timeout = 15000;

    /**
     * COOKIE selects the cookie callback handler; REDIRECT, the default, selects the redirect
     * handler.
     */
    public enum Type {
        COOKIE,
        REDIRECT
    }
}
