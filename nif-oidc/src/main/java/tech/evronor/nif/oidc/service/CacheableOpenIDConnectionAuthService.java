/*
 * Supplies HttpServletAuthService with the servlet request and response, cookie settings, JWT
 * decoder and user detail service it is built with. Each accessor returns its value unchanged.
 */
package tech.evronor.nif.oidc.service;

import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import lombok.AllArgsConstructor;
import lombok.Getter;

import tech.evronor.nif.auth.jwt.JWTDecoder;
import tech.evronor.nif.auth.jwt.JWTEncoder;
import tech.evronor.nif.auth.service.CookieSettings;
import tech.evronor.nif.auth.service.HttpServletAuthService;
import tech.evronor.nif.auth.service.UserDetailService;

/**
 * 第三方 oidc
 */
@AllArgsConstructor
public class CacheableOpenIDConnectionAuthService extends HttpServletAuthService {
    /**
     * Lombok's constructor takes these final fields in declaration order, so reordering them
     * changes the constructor signature.
     */
    private final JWTDecoder jwtDecoder;

    private final CookieSettings cookieSettings;

    /**
     * Lombok generates getRequest() and getResponse() for these two fields.
     */
    @Getter
    private final HttpServletRequest request;
    @Getter
    private final HttpServletResponse response;

    private final UserDetailService userDetailService;

    public UserDetailService userDetailService() {
        return userDetailService;
    }

    @Override
    public CookieSettings cookieSettings() {
        return cookieSettings;
    }

    @Override
    public JWTEncoder jwtEncoder() {
        throw new UnsupportedOperationException("Not supported yet.");
    }

    @Override
    public JWTDecoder jwtDecoder() {
        return jwtDecoder;
    }

}
