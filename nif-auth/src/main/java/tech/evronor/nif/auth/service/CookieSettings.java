/*
 * Holds the cookie attributes and lifetimes for the auth token and refresh token cookies. Because
 * of @Builder.Default, the builder keeps each default shown unless it is set explicitly.
 */
package tech.evronor.nif.auth.service;

import lombok.Builder;
import lombok.Data;

@Builder
@Data
public class CookieSettings {
    /**
     * Cookie的域名
     */
    private String domain;
    
    /**
     * Cookie的路径
     */
    @Builder.Default
    private String path = "/";
    
    /**
     * 是否只允许通过HTTPS传输
     */
    @Builder.Default
    private boolean secure = true;
    
    /**
     * 是否只能通过HTTP访问，防止JavaScript访问
     */
    @Builder.Default
    private boolean httpOnly = true;
    
    /**
     * SameSite属性
     * 可选值：Strict、Lax、None
     */
    @Builder.Default
    private String sameSite = "Lax";
    
    /**
     * 认证令牌Cookie名称
     */
    @Builder.Default
    private String tokenCookieName = "token";
    
    /**
     * 认证令牌有效期（分钟）
     */
    @Builder.Default
    private int tokenMinutes = 30;
    
    /**
     * 刷新令牌Cookie名称
     */
    @Builder.Default
    private String refreshTokenCookieName = "refreshToken";
    
    /**
     * 刷新令牌有效期（分钟）
     */
    @Builder.Default
    private int refreshTokenMinutes = 60;
}
