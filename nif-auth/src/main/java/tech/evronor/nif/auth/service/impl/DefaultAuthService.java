/*
 * Adapts HttpServletAuthService to a Spring web context: the token encoder, decoder, user lookup
 * and query-token flag are fixed at construction and handed back by the accessor methods, while
 * the current request and response are pulled from Spring's thread-bound request attributes on
 * each call.
 */
package tech.evronor.nif.auth.service.impl;

import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import lombok.RequiredArgsConstructor;

import org.springframework.web.context.request.RequestContextHolder;
import org.springframework.web.context.request.ServletRequestAttributes;

import tech.evronor.nif.auth.jwt.JWTDecoder;
import tech.evronor.nif.auth.jwt.JWTEncoder;
import tech.evronor.nif.auth.service.HttpServletAuthService;
import tech.evronor.nif.auth.service.UserDetailService;

@RequiredArgsConstructor
public class DefaultAuthService extends HttpServletAuthService {
    private final JWTEncoder jwtEncoder;
    private final JWTDecoder jwtDecoder;
    private final UserDetailService userDetailService;
    private final boolean allowQueryToken;


    @Override
    protected boolean allowQueryToken() {
        return allowQueryToken;
    }

    @Override
    public HttpServletRequest getRequest() {
        // Only works on a thread with servlet request attributes bound, such as during request
        // handling; elsewhere getRequestAttributes returns null and this call throws.
        return ((ServletRequestAttributes) RequestContextHolder.getRequestAttributes()).getRequest();
    }

    @Override
    public HttpServletResponse getResponse() {
        return ((ServletRequestAttributes) RequestContextHolder.getRequestAttributes()).getResponse();
    }

    @Override
    public UserDetailService userDetailService() {
        return this.userDetailService;
    }

    @Override
    public JWTEncoder jwtEncoder() {
        return this.jwtEncoder;
    }

    @Override
    public JWTDecoder jwtDecoder() {
        return this.jwtDecoder;
    }
}
