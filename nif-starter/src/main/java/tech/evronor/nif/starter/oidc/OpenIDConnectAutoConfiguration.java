/*
 * Spring Boot auto-configuration for OpenID Connect login, active only when nif.oidc.enabled is
 * true (it defaults to false) and ordered before AuthAutoConfiguration so its beans are defined
 * first. Outbound calls flow from a pooled RestClient into an interface proxy, which the OIDC
 * service, the IAM user-detail lookup and, through the service, the JWT generator all use. The
 * auth service, callback handler and controller then build on those beans. The bound properties in
 * config are the shared state, and two private helpers derive the same cookie SameSite value and
 * allowed redirect host for both the cookie callback handler and the controller.
 */
package tech.evronor.nif.starter.oidc;

import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import java.net.URI;

import lombok.AllArgsConstructor;

import org.apache.hc.client5.http.impl.classic.HttpClients;
import org.apache.hc.client5.http.impl.io.PoolingHttpClientConnectionManager;
import org.nutz.lang.Strings;
import org.springframework.beans.factory.ObjectProvider;
import org.springframework.boot.autoconfigure.AutoConfiguration;
import org.springframework.boot.autoconfigure.AutoConfigureBefore;
import org.springframework.boot.autoconfigure.condition.ConditionalOnExpression;
import org.springframework.boot.autoconfigure.condition.ConditionalOnMissingBean;
import org.springframework.boot.context.properties.EnableConfigurationProperties;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Lazy;
import org.springframework.http.HttpHeaders;
import org.springframework.http.client.HttpComponentsClientHttpRequestFactory;
import org.springframework.scheduling.annotation.EnableScheduling;
import org.springframework.web.client.RestClient;
import org.springframework.web.client.support.RestClientAdapter;
import org.springframework.web.service.invoker.HttpServiceProxyFactory;

import tech.evronor.nif.auth.jwt.JWTDecoder;
import tech.evronor.nif.auth.service.AuthService;
import tech.evronor.nif.auth.service.UserDetailService;
import tech.evronor.nif.oidc.OpenIDConnectController;
import tech.evronor.nif.oidc.callback.CallbackHandler;
import tech.evronor.nif.oidc.callback.CookieCallbackHandler;
import tech.evronor.nif.oidc.callback.RedirectToFrontCallbackHandler;
import tech.evronor.nif.oidc.client.OpenIDConnectHttpRestClient;
import tech.evronor.nif.oidc.service.CacheableOpenIDConnectionAuthService;
import tech.evronor.nif.oidc.service.IAMUserDetailService;
import tech.evronor.nif.oidc.service.OpenIDConnectService;
import tech.evronor.nif.oidc.service.UserInfoEnhancer;
import tech.evronor.nif.oidc.service.jwt.JwksJWTGenerator;
import tech.evronor.nif.starter.auth.AuthAutoConfiguration;
import tech.evronor.nif.starter.auth.AuthAutoConfigurationProperties;

@AllArgsConstructor
@AutoConfiguration
@ConditionalOnExpression("${nif.oidc.enabled:false}")
@AutoConfigureBefore(AuthAutoConfiguration.class)
@EnableConfigurationProperties(OpenIDConnectConfigurationProperties.class)
@EnableScheduling
public class OpenIDConnectAutoConfiguration {

    /**
     * Bound from the OIDC configuration properties and injected through the generated all-args
     * constructor; every bean method reads from it.
     */
    private final OpenIDConnectConfigurationProperties config;

    /**
     * 构建OIDC HTTP 客户端
     */
    @Bean
    RestClient oidcRestClient() {
        // One shared pool for all OIDC traffic: at most 200 open connections overall and 50 to any
        // single route.
        var connectionManager = new PoolingHttpClientConnectionManager();
        connectionManager.setMaxTotal(200);
        connectionManager.setDefaultMaxPerRoute(50);

        // 使用 HttpClients.custom() 构建 CloseableHttpClient
        var httpClient = HttpClients.custom()
                .setConnectionManager(connectionManager)
                .build();
        var requestFactory = new HttpComponentsClientHttpRequestFactory(httpClient);
        // A request waits at most 5000 ms for a free pooled connection. The read timeout comes
        // from config, and every request also carries a fixed browser-style User-Agent header.
        requestFactory.setConnectionRequestTimeout(5000);
        requestFactory.setReadTimeout(config.getTimeout());

        // 设置默认headers
        return RestClient.builder()
                .defaultHeader(HttpHeaders.USER_AGENT, "Mozilla/5.0 (Windows NT 10.0; Win64; x64) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/120.0.0.0 Safari/537.36")
                .requestFactory(requestFactory)
                .build();
    }

    /**
     * 使用申明式注解式基于接口的客户端
     */
    @Bean
    OpenIDConnectHttpRestClient openIDConnectHttpRestClient(RestClient oidcRestClient) {
        // 创建HTTP接口代理工厂
        var adapter = RestClientAdapter.create(oidcRestClient);
        // The proxy turns the annotated interface methods into HTTP calls through oidcRestClient,
        // so they share its pool, timeouts and header.
        HttpServiceProxyFactory factory = HttpServiceProxyFactory
                .builderFor(adapter)
                .build();

        // 创建远程服务接口的实例
        return factory.createClient(OpenIDConnectHttpRestClient.class);
    }

    @Bean
    @Lazy
    OpenIDConnectService openIDConnectService(
            OpenIDConnectHttpRestClient openIDConnectHttpRestClient,
            ObjectProvider<JwksJWTGenerator> idTokenVerifierProvider) {
        return new OpenIDConnectService(config.getClientId(),
                config.getClientSecret(),
                config.getDiscoveryUrl(),
                config.getRedirectUrl(),
                openIDConnectHttpRestClient,
                config.isIdTokenCheckEnabled(),
                idTokenVerifierProvider);
    }

    /**
     * 构建JWT鉴权
     */
    @Bean
    @Lazy
    @ConditionalOnMissingBean
    JwksJWTGenerator jwksJWTGenerator(OpenIDConnectService openIDConnectService,
                                      AuthAutoConfigurationProperties authConfig) {
        // The service builds the generator, allowing the clock skew set in the auth JWT settings
        // when tokens are checked.
        return openIDConnectService.jwtGenerator(authConfig.getJwt().getClockSkewSeconds());
    }

    /**
     * 构建API调用鉴权 根据缓存的令牌进行
     */
    @Bean
    @Lazy
    @ConditionalOnMissingBean
    AuthService cacheableOpenidConnectionAuthService(JWTDecoder jwksJWTGenerator,
                                                     UserDetailService userDetailService,
                                                     HttpServletRequest request,
                                                     HttpServletResponse response) {
        // The decoder is matched by the JWTDecoder type, not by the parameter name; cookie
        // settings come straight from config.
        return new CacheableOpenIDConnectionAuthService(
                jwksJWTGenerator,
                config.getCookieSettings(),
                request,
                response,
                userDetailService);
    }

    @Bean
    @ConditionalOnMissingBean
    UserInfoEnhancer userInfoEnhancer() {
        // Default hook that returns the user unchanged; an application replaces it by declaring
        // its own UserInfoEnhancer bean.
        return user -> user;
    }

    @Bean
    @ConditionalOnMissingBean
    UserDetailService userDetailService(UserInfoEnhancer userInfoEnhancer,
                                        OpenIDConnectHttpRestClient openIDConnectHttpRestClient) {
        // The user-info URL keeps a %s placeholder after the IAM base path, for
        // IAMUserDetailService to fill in.
        return new IAMUserDetailService(config.iam() + "/api/open/%s/user-info", config.getClientId(), openIDConnectHttpRestClient, userInfoEnhancer);
    }

    @Bean
    @ConditionalOnMissingBean
    CallbackHandler callbackHandler(AuthService authService, OpenIDConnectService openIDConnectService) {
        // Only the COOKIE type gets the handler with redirect-host and SameSite checks. Any other
        // type, including an unset null one, falls through to the redirect-to-front handler, which
        // uses just the success page and the state-check flag.
        if (config.getCallbackHandlerType() == OpenIDConnectConfigurationProperties.Type.COOKIE) {
            return new CookieCallbackHandler(
                    config.getHandlerSuccessPage(),
                    openIDConnectService,
                    authService,
                    config.isBackToPreLogin(),
                    config.isStateCheckEnabled(),
                    redirectAllowedHost(),
                    config.isRedirectCheckEnabled(),
                    cookieSameSite());
        }
        return new RedirectToFrontCallbackHandler(config.getHandlerSuccessPage(), config.isStateCheckEnabled());
    }

    private String cookieSameSite() {
        // Falls back to "Lax" when either the cookie settings object or its SameSite value is
        // null.
        if (config.getCookieSettings() != null) {
            String sameSite = config.getCookieSettings().getSameSite();
            if (sameSite != null) {
                return sameSite;
            }
        }
        return "Lax";
    }

    private String redirectAllowedHost() {
        // Gives the host part of the success page. A blank page yields null, a relative page such
        // as "/home" has no host and also yields null, and a malformed URI throws from URI.create
        // and is caught as null.
        try {
            String page = config.getHandlerSuccessPage();
            return Strings.isBlank(page) ? null : URI.create(page).getHost();
        } catch (Exception ignored) {
            return null;
        }
    }

    @Bean
    @Lazy
    OpenIDConnectController openIDConnectController(OpenIDConnectService openIDConnectService,
                                                    CallbackHandler callbackHandler,
                                                    AuthService authService,
                                                    UserInfoEnhancer userInfoEnhancer) {
        // Takes the same back-to-pre-login, redirect-host, SameSite and state-check settings as
        // the cookie callback handler, so both sides of the login flow apply identical rules.
        return new OpenIDConnectController(
                openIDConnectService,
                callbackHandler,
                authService,
                config.isBackToPreLogin(),
                userInfoEnhancer,
                redirectAllowedHost(),
                config.isRedirectCheckEnabled(),
                cookieSameSite(),
                config.isStateCheckEnabled());
    }
}
