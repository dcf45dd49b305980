/*
 * Acts as an OpenID Connect client: it resolves the provider's discovery document, builds a PKCE
 * authorization URL, exchanges the returned code for tokens, optionally verifies the id_token, and
 * maps userinfo claims to an AuthUser. Every public operation first goes through getClient, which
 * caches the discovery result only once it succeeds, so a provider that is down is retried on the
 * next call. login chains token, then verifyIdToken, then user. The event publisher must be
 * injected before user can succeed.
 */
package tech.evronor.nif.oidc.service;

import com.nimbusds.jose.JOSEException;
import com.nimbusds.jwt.JWTClaimsSet;
import com.nimbusds.jwt.SignedJWT;

import java.net.URI;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.text.ParseException;
import java.util.concurrent.atomic.AtomicReference;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import lombok.RequiredArgsConstructor;

import org.jspecify.annotations.NonNull;
import org.nutz.lang.Lang;
import org.nutz.lang.Strings;
import org.nutz.lang.random.R;
import org.nutz.lang.util.NutMap;
import org.nutz.log.Log;
import org.nutz.log.Logs;
import org.springframework.beans.factory.ObjectProvider;
import org.springframework.context.ApplicationEventPublisher;
import org.springframework.context.ApplicationEventPublisherAware;

import tech.evronor.nif.auth.service.AuthUser;
import tech.evronor.nif.oidc.client.OpenIDConnectHttpRestClient;
import tech.evronor.nif.oidc.domain.OpenIDConnectClient;
import tech.evronor.nif.oidc.domain.Token;
import tech.evronor.nif.oidc.event.OpenIDConnectLoginSuccessEvent;
import tech.evronor.nif.oidc.service.jwt.JwksJWTGenerator;

/**
 * The generated constructor takes only the final fields that have no initializer, in declaration
 * order: clientId, clientSecret, discoveryUrl, redirectUrl, the REST client, idTokenCheckEnabled
 * and idTokenVerifierProvider.
 */
@RequiredArgsConstructor
public class OpenIDConnectService implements ApplicationEventPublisherAware {
    /**
     * Written only inside the synchronized block. The fast path reads it only after the volatile
     * clientResolved flag was set, and that flag is written after the set, so readers see the
     * stored client.
     */
    private final AtomicReference<OpenIDConnectClient> cachedClient = new AtomicReference<OpenIDConnectClient>();
    /** 一旦成功就永远返回缓存的客户端，失败则每次重试 */
    private volatile boolean clientResolved = false;
    private final String clientId;
    private final String clientSecret;
    private final String discoveryUrl;
    private final String redirectUrl;
    private final OpenIDConnectHttpRestClient openIDConnectHttpRestClient;
    private static final Log logger = Logs.get();
    /**
     * Not final, so it is left out of the constructor and stays null until Spring calls
     * setApplicationEventPublisher.
     */
    private ApplicationEventPublisher applicationEventPublisher;
    /** 是否启用对 id_token 的多维校验（签名 + exp/nbf + nonce） */
    private final boolean idTokenCheckEnabled;
    /** 通过 ObjectProvider 延迟依赖 JWKS Verifier，未配置时返回 null */
    private final ObjectProvider<JwksJWTGenerator> idTokenVerifierProvider;

    /**
     * Double-checked locking: the second check inside the lock stops threads that queued behind a
     * successful discovery from fetching the document again.
     */
    public OpenIDConnectClient getClient(){
        // 快路径：已成功解析过，直接返回缓存
        if (clientResolved) {
            return cachedClient.get();
        }
        // 加锁探测，避免多线程同时请求 discovery
        synchronized (this) {
            if (clientResolved) {
                return cachedClient.get();
            }
            // A failed discovery stores null, and the flag stays false, so the next caller
            // retries.
            OpenIDConnectClient client = this.discovery(this.discoveryUrl);
            cachedClient.set(client);
            // 只有真正拿到客户端才设置标志；失败时下次调用仍会重试
            if (client != null) {
                clientResolved = true;
            }
            return client;
        }
    }

    /**
     * Any failure yields null instead of an exception, including a malformed URL rejected by
     * URI.create, so callers must check for null.
     */
    private OpenIDConnectClient discovery(String discoveryUrl){
        logger.debugf("开始获取 OIDC 发现文档, 地址: %s", discoveryUrl);
        try {
            return openIDConnectHttpRestClient.discovery(URI.create(discoveryUrl));
        } catch (final Exception e) {
            logger.debugf("OIDC 发现地址: %s 不可用, 错误信息: %s", discoveryUrl, e.getMessage());
            return null;
        }
    }

    /**
     * Throws when discovery has not succeeded but returns null when the exchange itself fails.
     * codeVerifier must be the same verifier whose challenge was sent in loginUrl.
     */
    public Token token(String code, String codeVerifier){
        final OpenIDConnectClient openIDConnectClient = this.getClient();
        if(openIDConnectClient==null){
            throw Lang.makeThrow(RuntimeException.class, "oidc客户端未正常初始化!");
        }
        logger.debugf("用户使用授权码换取token, 授权码为:%s", mask(code));
        try {
            return openIDConnectHttpRestClient.code2Token(
                    URI.create(openIDConnectClient.getTokenEndpoint()),
                    clientId,
                    clientSecret,
                    code,
                    "authorization_code",
                    redirectUrl,
                    codeVerifier
            );
        } catch (Exception e){
            logger.debugf("用户使用授权码换取token失败, 授权码为:%s, 错误信息:%s", mask(code), e.getMessage());
            return null;
        }
    }

    /**
     * Uses a default clock skew of 60 seconds.
     */
    public JwksJWTGenerator jwtGenerator() {
        return jwtGenerator(60);
    }

    public JwksJWTGenerator jwtGenerator(long clockSkewSeconds) {
        // The generator receives a supplier, not a fixed URI, so the JWKS URI is looked up through
        // getClient when the supplier runs, and it is null while discovery is failing.
        return new JwksJWTGenerator(() -> {
            OpenIDConnectClient client = getClient();
            return client == null ? null : client.getJwksUri();
        }, clockSkewSeconds);
    }

    public AuthUser user(String token) {
        logger.debugf("使用token换取用户信息, token为:%s", mask(token));
        try {
            OpenIDConnectClient client = getClient();
            if (client == null) {
                logger.debugf("OIDC 客户端配置尚未初始化（discovery 不可用），无法获取用户信息");
                return null;
            }
            NutMap result = openIDConnectHttpRestClient.token2User(
                    URI.create(client.getUserinfoEndpoint()),
                    String.format("Bearer %s", token));

            // sub is mandatory. Throwing here lands in the catch below, so a missing sub makes the
            // method return null.
            String userName = result.getString("sub");
            if (userName == null) {
                throw new NullPointerException("userName (sub) is null");
            }
            // extInfo keeps every claim not mapped above. token and refreshToken are not omitted,
            // so they appear both as fields and in extInfo.
            AuthUser user = AuthUser.builder()
                    .userName(userName)
                    .roles(result.getAsList("roles", String.class))
                    .permissions(result.getAsList("permissions", String.class))
                    .mobile(result.getString("phone_number"))
                    .fullName(result.getString("nickname"))
                    .email(result.getString("email"))
                    .sex(result.getAs("gender", AuthUser.Sex.class))
                    .avatar(result.getString("avatar"))
                    .token(result.getString("token"))
                    .refreshToken(result.getString("refreshToken"))
                    .extInfo(result.omit("sub", "roles", "permissions", "phone_number", "nickname", "email", "gender", "avatar"))
                    .build();
            // Mobile and email go through mask, and roles and permissions are logged only as
            // counts.
            logger.debugf("使用token换取用户信息成功, user=%s, mobile=%s, email=%s, roles=%d, permissions=%d",
                userName, mask(user.getMobile()), mask(user.getEmail()),
                user.getRoles() == null ? 0 : user.getRoles().size(),
                user.getPermissions() == null ? 0 : user.getPermissions().size());
            // The event is published only after a complete user is built. If no publisher was
            // injected, the resulting NullPointerException is caught and the method returns null.
            applicationEventPublisher.publishEvent(new OpenIDConnectLoginSuccessEvent(user));
            return user;
        } catch (Exception e) {
            logger.debugf("使用token换取用户信息失败, token为:%s, 错误信息:%s", mask(token), e.getMessage());
            return null;
        }
    }

    /**
     * 完整登录流程: code → token → （可选）id_token 多维校验 → userinfo → AuthUser。
     *
     * @param code         授权码
     * @param codeVerifier PKCE verifier
     * @param expectedNonce 入参传入的 nonce, 与 id_token nonce 必须相等, 防止 Replay / 重放攻击
     */
    public AuthUser login(String code, String codeVerifier, String expectedNonce) {
        Token token = this.token(code, codeVerifier);
        // Covers both a failed exchange (null) and a response without an access token.
        if (token == null || Strings.isBlank(token.getAccessToken())) {
            throw Lang.makeThrow("无效的授权码: %s", mask(code));
        }
        // Verification is skipped without notice when the flag is off or no JwksJWTGenerator bean
        // is available.
        if (idTokenCheckEnabled && idTokenVerifierProvider != null) {
            JwksJWTGenerator verifier = idTokenVerifierProvider.getIfAvailable();
            if (verifier != null) {
                this.verifyIdToken(token.getIdToken(), verifier, expectedNonce);
            }
        }
        return this.user(token.getAccessToken());
    }

    /**
     * 校验 id_token: ① 签名 ② exp ③ nbf ④ nonce。
     * <p>
     * 任何校验不通过均抛出运行时异常。
     */
    private void verifyIdToken(String idToken, JwksJWTGenerator verifier, String expectedNonce) {
        if (Strings.isBlank(idToken)) {
            throw Lang.makeThrow("缺少 id_token，无法完成身份校验");
        }
        try {
            // The token is parsed twice. verifier.parse is called only for the exceptions it
            // throws, and the claims are read from this local parse.
            SignedJWT signedJWT = SignedJWT.parse(idToken);
            verifier.parse(idToken);
            JWTClaimsSet jwtClaims = signedJWT.getJWTClaimsSet();

            // ① exp 校验
            long clockSkewMs = Math.max(0, verifier.getClockSkewSeconds()) * 1000L;
            // Negative skew is clamped to 0. With a skew of 60 seconds, a token whose exp is T is
            // still accepted up to T + 60000 ms. A missing exp is always rejected.
            if (jwtClaims.getExpirationTime() == null
                    || System.currentTimeMillis() - clockSkewMs > jwtClaims.getExpirationTime().getTime()) {
                throw Lang.makeThrow("id_token 已过期或缺少过期时间");
            }
            // ② nbf 校验
            if (jwtClaims.getNotBeforeTime() != null
                    && System.currentTimeMillis() + clockSkewMs < jwtClaims.getNotBeforeTime().getTime()) {
                // Reached only when nbf is present and more than the skew ahead of now; a missing
                // nbf passes.
                throw Lang.makeThrow("id_token 尚未生效(nbf 在未来)");
            }
            // ③ nonce 校验
            String tokenNonce = jwtClaims.getStringClaim("nonce");
            // A blank expected nonce always fails, as does a token without a nonce claim, so login
            // needs the nonce that was sent in loginUrl.
            if (Strings.isBlank(expectedNonce) || !Strings.equals(expectedNonce, tokenNonce)) {
                throw Lang.makeThrow("nonce 校验失败，疑似 ID Token 重放");
            }
        } catch (ParseException | JOSEException e) {
            // Checked parse and JOSE failures are rethrown unchecked.
            throw Lang.wrapThrow(e);
        } catch (IllegalArgumentException e) {
            // Converts an IllegalArgumentException into a runtime exception that carries its
            // message.
            throw Lang.makeThrow("id_token 校验失败: %s", e.getMessage());
        }
    }

    /**
     * A blank state or nonce is replaced by R.UU16() when the URL is built.
     */
    public String loginUrl(String state, String nonce, String codeVerifier){
        final OpenIDConnectClient openIDConnectClient = this.getClient();
        if(openIDConnectClient==null){
            throw Lang.makeThrow(RuntimeException.class, "OIDC客户端未正常初始化!");
        }
        StringBuilder sb = new StringBuilder();
        sb.append(openIDConnectClient.getAuthorizationEndpoint())
            .append("?response_type=code")
            .append("&client_id=")
            .append(URLEncoder.encode(clientId, StandardCharsets.UTF_8))
            .append("&scope=");
        // Appended raw because the space is already percent-encoded; passing it through URLEncoder
        // would double-encode it.
        sb.append("openid%20profile");
        sb.append("&state=")
            .append(URLEncoder.encode(Strings.isBlank(state) ? R.UU16() : state, StandardCharsets.UTF_8))
            .append("&redirect_uri=")
            .append(URLEncoder.encode(redirectUrl, StandardCharsets.UTF_8))
            .append("&nonce=")
            .append(URLEncoder.encode(Strings.isBlank(nonce) ? R.UU16() : nonce, StandardCharsets.UTF_8));
        // The challenge is derived from codeVerifier and declared as S256 on the next line.
        sb.append("&code_challenge=").append(URLEncoder.encode(PKCEGenerator.generateCodeChallenge(codeVerifier), StandardCharsets.UTF_8));
        sb.append("&code_challenge_method=").append("S256");
        String url = sb.toString();
        // state and nonce are masked before logging; the returned URL keeps their real values.
        logger.debugf("用户进行登录,获取oauth2登录地址:%s", sanitizeOidcUrl(url));
        return url;
    }

    public String logoutUrl() {
        OpenIDConnectClient client = getClient();
        if (client==null || Strings.isBlank(client.getEndSessionEndpoint())) {
            // An empty string, not null, signals that no end-session endpoint is known.
            return "";
        }
        return String.format("%s?client_id=%s", client.getEndSessionEndpoint(), clientId);
    }

    /**
     * 掩盖敏感字符串, 仅保留前后若干字符用于排错, 防止日志泄露。
     */
    private String mask(String secret) {
        if (Strings.isBlank(secret)) {
            return "";
        }
        // Keeps the string's length and hides four middle characters. For example, "abcdefghij"
        // (length 10) gives start 3 and becomes "abc****hij". Strings of 4 characters or fewer
        // become "****".
        int len = secret.length();
        if (len <= 4) {
            return "****";
        }
        int start = (len - 4) / 2;
        return secret.substring(0, start) + "****" + secret.substring(start + 4);
    }

    /**
     * 擦除 OIDC 授权重定向 URL 中的敏感参数（state / nonce），防止日志泄露导致 CSRF/重放。
     */
    private String sanitizeOidcUrl(String url) {
        // Matches state and nonce parameter names case-insensitively and masks each value.
        if (Strings.isBlank(url)) return url;
        // 替换 state=xxx 或 nonce=xxx 中的参数值部分
        Matcher m = Pattern
                .compile("(?i)(state|nonce)=([^&]*)").matcher(url);
        StringBuilder sb = new StringBuilder();
        while (m.find()) {
            // quoteReplacement stops a $ or backslash in the kept characters from being read as a
            // group reference.
            m.appendReplacement(sb, m.group(1) + "=" + Matcher.quoteReplacement(mask(m.group(2))));
        }
        m.appendTail(sb);
        return sb.toString();
    }

    /**
     * Called by Spring because the class implements ApplicationEventPublisherAware.
     */
    @Override
    public void setApplicationEventPublisher(@NonNull ApplicationEventPublisher applicationEventPublisher) {
        this.applicationEventPublisher = applicationEventPublisher;
    }
}
