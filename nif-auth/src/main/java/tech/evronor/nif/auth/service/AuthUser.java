/*
 * Holds a user's identity, contact data, roles, permissions and tokens, with anonymity defined by
 * a blank userName. Unknown JSON fields are ignored when reading, so payloads with extra fields
 * still map.
 */
package tech.evronor.nif.auth.service;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import java.util.List;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

import org.nutz.lang.Strings;
import org.nutz.lang.util.NutMap;

/**
 * 登录用户信息；用户名为空即匿名用户
 */
@Data
@Builder
@NoArgsConstructor
@AllArgsConstructor
@JsonIgnoreProperties(ignoreUnknown = true)
public class AuthUser {
    /**
     * 用户名（用户标识）
     */
    private String userName;
    /**
     * 姓名
     */
    private String fullName;
    private String mobile;
    private String email;
    private Sex sex;
    /**
     * 头像地址
     */
    private String avatar;
    private List<String> roles;
    private List<String> permissions;
    private String token;
    private String refreshToken;
    /**
     * 其它扩展信息
     */
    private NutMap extInfo;

    /**
     * 匿名用户
     *
     * @return 用户名为空的用户
     */
    public static AuthUser anonymous() {
        return AuthUser.builder().userName("").build();
    }

    public boolean isAnonymous() {
        // isBlank counts null, empty and whitespace-only names as anonymous, so a
        // default-constructed user is anonymous too.
        return Strings.isBlank(userName);
    }

    /**
     * 性别；OIDC 的 gender 取小写值（male / female），nutz 与 Jackson 按 toString 转换
     */
    public enum Sex {
        MALE, FEMALE, UNKNOWN;

        @Override
        public String toString() {
            // MALE prints as male, while name() stays upper case.
            return name().toLowerCase();
        }
    }
}
