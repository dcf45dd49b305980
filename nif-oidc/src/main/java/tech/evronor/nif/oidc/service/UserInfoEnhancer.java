package tech.evronor.nif.oidc.service;

import org.jspecify.annotations.NonNull;

import tech.evronor.nif.auth.service.AuthUser;

public interface UserInfoEnhancer {
    /**
     * 增强用户信息
     * @param user 已解析出来的用户信息 AuthUser
     * @return 增强后用户信息 AuthUser
     */
    @NonNull AuthUser enhance(@NonNull AuthUser user);
}
