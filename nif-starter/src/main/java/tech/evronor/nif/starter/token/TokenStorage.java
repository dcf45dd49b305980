/*
 * Fetches a client-credentials token from tokenUrl and caches it in an AtomicReference, so
 * getToken reads without locking while the cached token is valid. A missing or expired token sends
 * callers into a synchronized refresh, where refreshToken makes up to three POST attempts. A null
 * result from refreshToken becomes an exception, and init only warms the cache.
 */
package tech.evronor.nif.starter.token;

import java.util.concurrent.atomic.AtomicReference;

import lombok.Data;

import org.nutz.http.Http;
import org.nutz.http.Response;
import org.nutz.json.Json;
import org.nutz.lang.Lang;
import org.nutz.lang.util.NutMap;
import org.nutz.log.Logs;

@Data
public class TokenStorage {
    private final String tokenUrl;
    private final String clientId;
    private final String clientSecret;

    private final AtomicReference<Token> tokenRef = new AtomicReference<>();

    // 最大重试次数
    private static final int MAX_RETRY_COUNT = 3;
    // 重试基础延迟 (ms)
    private static final long RETRY_DELAY_MS = 1_000L;

    /**
     * A failed first fetch leaves the reference empty without throwing, so the error surfaces only
     * at the first getToken call.
     */
    public void init() {
        Token token = refreshToken();
        if (token != null) {
            tokenRef.set(token);
        }
    }

    public String getToken() {
        Token token = tokenRef.get();
        if (token != null && !token.expired()) {
            return token.getAccessToken();
        }

        // 双重检查 + 同步刷新: token 缺失或已过期时,保证只刷新一次
        synchronized (this) {
            // Re-read under the lock: a thread that waited here finds the token another thread
            // just stored and skips a second request.
            token = tokenRef.get();
            if (token != null && !token.expired()) {
                return token.getAccessToken();
            }
            try {
                Token newToken = refreshToken();
                if (newToken == null) {
                    // refreshToken 重试耗尽会返回 null, 这里显式抛异常
                    throw new IllegalStateException("Refreshed token is null");
                }
                tokenRef.set(newToken);
                return newToken.getAccessToken();
            } catch (Exception e) {
                // 刷新失败绝不能继续返回已过期的 token, 否则调用方拿到不可用凭证
                Logs.get().error("Failed to refresh token", e);
                // Any failure, including the null result checked above, is logged with its cause
                // and replaced by a generic exception.
                throw Lang.makeThrow("Failed to refresh access token!");
            }
        }
    }

    private Token refreshToken() {

        int retryCount = 0;
        // Each failed attempt, whether a non-OK status or an exception such as a null parse
        // result, is only logged at debug level before the loop moves on.
        while (retryCount < MAX_RETRY_COUNT) {
            try {
                Response response = Http.post2(tokenUrl, NutMap.NEW()
                        .addv("grant_type", "client_credentials")
                        .addv("client_id", clientId)
                        .addv("client_secret", clientSecret),5000);
                if (response.isOK()) {
                    Token t = Json.fromJson(Token.class, response.getContent());
                    // 脱敏: token 明文属于凭证,仅记录长度,禁止明文落日志
                    Logs.get().debugf("获取token成功: accessToken长度=%d, refreshToken长度=%d, expiresIn=%ds",
                            safeLen(t.getAccessToken()), safeLen(t.getRefreshToken()), t.getExpiresIn());
                    return t;
                } else {
                    Logs.get().debugf("请求access token 失败,响应状态码: %d ,响应信息: %s", response.getStatus(), response.getDetail());
                }
            } catch (Exception e) {
                Logs.get().debugf("请求access token发生异常: %s", e.getMessage());
            }
            retryCount++;
            // Sleeps 1000 ms after the first failure and 2000 ms after the second, but not after
            // the third. An interrupt restores the flag and ends the retries early.
            if (retryCount < MAX_RETRY_COUNT) {
                try {
                    // 线性退避
                    Thread.sleep(RETRY_DELAY_MS * retryCount);
                } catch (InterruptedException ie) {
                    Thread.currentThread().interrupt();
                    break;
                }
            }
        }
        Logs.get().warnf("请求access token失败，已重试%d次", retryCount);
        return null;
    }

    private static int safeLen(String s) {
        return s == null ? 0 : s.length();
    }
}
