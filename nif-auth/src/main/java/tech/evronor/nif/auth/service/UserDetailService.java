package tech.evronor.nif.auth.service;

import org.jspecify.annotations.Nullable;

/**
 * userByToken receives access tokens and refresh tokens alike.
 */
public interface UserDetailService {
    /**
     * 通过jwtToken获取用户
     *
     * @param token jwtToken
     * @return {@link AuthUser}
     */
    AuthUser userByToken(@Nullable String token);

    /**
     * 保存登录用户信息
     *
     * @param user 用户信息
     */
    void save(@Nullable AuthUser user);
}
