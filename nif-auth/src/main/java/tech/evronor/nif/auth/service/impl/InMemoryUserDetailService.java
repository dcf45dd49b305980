/*
 * Holds users in a concurrent map keyed by user name and maps a token to a user by verifying it
 * with the decoder and looking up the verified subject.
 */
package tech.evronor.nif.auth.service.impl;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import lombok.RequiredArgsConstructor;

import org.jspecify.annotations.Nullable;
import org.nutz.lang.Strings;
import org.nutz.log.Log;
import org.nutz.log.Logs;

import tech.evronor.nif.auth.jwt.JWTDecoder;
import tech.evronor.nif.auth.service.AuthUser;
import tech.evronor.nif.auth.service.UserDetailService;

@RequiredArgsConstructor
public class InMemoryUserDetailService implements UserDetailService {
    private final JWTDecoder jwtDecoder;

    Map<String, AuthUser> cache = new ConcurrentHashMap<>();
    Log logger = Logs.get();

    @Override
    public void save(@Nullable AuthUser user) {
        // A null user is ignored; saving another user with the same name replaces the earlier
        // entry.
        if (user != null) cache.put(user.getUserName(), user);
    }

    @Override
    public AuthUser userByToken(@Nullable String token) {
        if (Strings.isBlank(token)) {
            return AuthUser.anonymous();
        }

        String userName = jwtDecoder.verifiedSubject(token);
        if (Strings.isNotBlank(userName)) {
            // A verified name with no saved user returns null here, not the anonymous user.
            return cache.get(userName);
        }
        return AuthUser.anonymous();
    }
}
