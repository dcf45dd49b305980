/*
 * Turns an access token into an AuthUser by calling the IAM user-info endpoint through
 * OpenIDConnectHttpRestClient and keeps the results in a Guava cache keyed by token. userByToken
 * returns the anonymous user for a blank token. Otherwise it reads the cache, which calls the
 * endpoint on a miss, and passes the result through UserInfoEnhancer. save seeds the cache under
 * the user's own token so that a later lookup skips the remote call.
 */
package tech.evronor.nif.oidc.service;

import com.google.common.cache.CacheBuilder;
import com.google.common.cache.CacheLoader;
import com.google.common.cache.LoadingCache;

import java.net.URI;
import java.time.Duration;
import java.util.Objects;
import java.util.concurrent.ExecutionException;

import lombok.AllArgsConstructor;

import org.jspecify.annotations.NonNull;
import org.jspecify.annotations.Nullable;
import org.nutz.lang.Lang;
import org.nutz.lang.Strings;
import org.nutz.log.Logs;

import tech.evronor.nif.auth.AuthorizationException;
import tech.evronor.nif.auth.service.AuthUser;
import tech.evronor.nif.auth.service.UserDetailService;
import tech.evronor.nif.oidc.client.OpenIDConnectHttpRestClient;

/**
 * IAM 用户信息服务
 */
@AllArgsConstructor
public class IAMUserDetailService implements UserDetailService {

    private final String iamUserInfoUrl;

    private final String clientId;

    private final OpenIDConnectHttpRestClient openIDConnectHttpRestClient;

    private final UserInfoEnhancer userInfoEnhancer;

    /**
     * guava 缓存工具，访问后 30 分钟过期
     */
    final LoadingCache<String, AuthUser> cache = CacheBuilder.newBuilder()
            .concurrencyLevel(8)
            .expireAfterAccess(Duration.ofMinutes(30))
            .initialCapacity(10)
            .maximumSize(1000)
            .recordStats()
            .build(new CacheLoader<>() {
                // Runs only on a cache miss. Guava makes concurrent gets for one token wait on a
                // single load, and a failed load is not cached, so the next lookup retries.
                @Override
                public @NonNull AuthUser load(@NonNull String token) throws Exception {
                    try {
                        // The client id fills the format's placeholder: "/%s/info" with "web"
                        // gives "/web/info".
                        String fullUrl = String.format(iamUserInfoUrl, clientId);
                        // 获取用户信息
                        AuthUser user = openIDConnectHttpRestClient.userDetail(
                                URI.create(fullUrl),
                                clientId,
                                token);
                        if (user == null) {
                            throw new AuthorizationException("获取用户信息失败: 服务端返回空数据");
                        }
                        return user;
                    } catch (AuthorizationException e) {
                        // Rethrown with a general message and no cause, so the message about empty
                        // server data does not reach callers.
                        throw new AuthorizationException("获取用户信息失败: 服务调用异常");
                    } catch (Exception e) {
                        Logs.get().warnf("获取用户信息失败, 错误信息:%s", e.getMessage());
                        throw new AuthorizationException("获取用户信息失败");
                    }
                }
            });

    @Override
    public void save(@Nullable AuthUser user) {
        if (user != null) {
            // Guava rejects null keys, so a user whose token is null makes put throw
            // NullPointerException.
            cache.put(user.getToken(), user);
        }
    }

    @Override
    public AuthUser userByToken(@Nullable String token) {
        if (Strings.isBlank(token)) {
            return AuthUser.anonymous();
        }
        try {
            // The enhancer runs on every call, cache hits included, and its result is not stored
            // back in the cache.
            return userInfoEnhancer.enhance(cache.get(Objects.requireNonNull(token)));
        } catch (ExecutionException e) {
            // Guava delivers checked loader failures as ExecutionException, which Lang.wrapThrow
            // rethrows unchecked. Unchecked failures arrive as UncheckedExecutionException and
            // pass straight through.
            throw Lang.wrapThrow(e);
        }
    }
}
