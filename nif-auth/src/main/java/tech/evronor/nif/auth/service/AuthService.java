/*
 * Defines the contract for issuing tokens and refresh tokens, login, logout and request
 * authentication. The default methods build the user name, roles and permissions on user(),
 * returning empty values instead of failing when there is no user.
 */
package tech.evronor.nif.auth.service;

import java.util.List;
import java.util.Optional;

import org.nutz.lang.Lang;

public interface AuthService {
    String token();
    String refreshToken();
    String subject();
    String token(String subject);
    Optional<AuthUser> optionalUser();
    String refreshToken(String subject);
    AuthUser user();
    /**
     * A null user gives an empty name, not null.
     */
    default String userName(){
        AuthUser user = user();
        if(Lang.isEmpty(user)){
            return "";
        }
        return user.getUserName();
    }

    /**
     * An anonymous user is treated like no user, so the result is an empty list and not whatever
     * lists the anonymous user holds.
     */
    default List<String> roles(){
        AuthUser user = user();
        if (Lang.isEmpty(user) || user.isAnonymous()) {
            return Lang.list();
        }
        return user.getRoles();
    }
    default List<String> permissions(){
        AuthUser user = user();
        if (Lang.isEmpty(user) || user.isAnonymous()) {
            return Lang.list();
        }
        return user.getPermissions();
    }
    AuthUser login(AuthUser user);
    void logout();
    /**
     * 验证
     * @param withoutAuthenticationUrlRegulars 匹配请求的规则
     * @return 验证结果
     */
    boolean authentication(List<String> withoutAuthenticationUrlRegulars);
}
