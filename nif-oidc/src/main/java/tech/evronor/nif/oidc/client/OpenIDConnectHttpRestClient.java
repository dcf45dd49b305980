package tech.evronor.nif.oidc.client;

import java.net.URI;

import org.nutz.lang.util.NutMap;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.RequestHeader;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.service.annotation.GetExchange;
import org.springframework.web.service.annotation.HttpExchange;
import org.springframework.web.service.annotation.PostExchange;

import tech.evronor.nif.auth.service.AuthUser;
import tech.evronor.nif.oidc.domain.OpenIDConnectClient;
import tech.evronor.nif.oidc.domain.Token;

/**
 * openIDConnect 客户端
 */
@HttpExchange(accept = "application/json")
public interface OpenIDConnectHttpRestClient {
    /**
     * 用户详情
     *
     * @param url 请求地址
     * @param clientId 客户端id
     * @param accessToken token
     * @return AuthUser
     */
    @GetExchange("/api/open/{clientId}/user-info")
    AuthUser userDetail(URI url, @PathVariable String clientId, @RequestParam String accessToken);

    /**
     * 自动发现服务器端点（规范地址）
     *
     * @param url 请求地址
     * @return 响应结果
     */
    @GetExchange("/.well-known/openid-configuration")
    OpenIDConnectClient discovery(URI url);

    /**
     * 使用 code 交换 token
     *
     * @param baseUrl        基础地址
     * @param clientId       客户端id
     * @param clientSecret   客户端密钥
     * @param code           第三方返回的 code
     * @param grantType      授权类型
     * @param redirectUrl    重定向地址
     * @param codeVerifier   pkce 验证字符串，可为空
     */
    @PostExchange(contentType = "application/x-www-form-urlencoded")
    Token code2Token(
            URI baseUrl,
            @RequestParam("client_id") String clientId,
            @RequestParam("client_secret") String clientSecret,
            @RequestParam String code,
            @RequestParam("grant_type") String grantType,
            @RequestParam("redirect_uri") String redirectUrl,
            @RequestParam(value = "code_verifier", required = false) String codeVerifier
    );

    /**
     * token 获取用户信息
     *
     * @return NutMap
     */
    @GetExchange
    NutMap token2User(URI baseUrl, @RequestHeader("Authorization") String token);

}
