package tech.evronor.nif.auth.service;

import jakarta.servlet.http.Cookie;
import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import java.util.concurrent.TimeUnit;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;
import lombok.experimental.UtilityClass;

import org.jspecify.annotations.Nullable;
import org.nutz.lang.Strings;

@UtilityClass
public class Cookies {

    public void addCookie(HttpServletResponse response, String name, String value, int age, CookieOptions options) {
        Cookie cookie = new Cookie(name, value);
        if (Strings.isNotBlank(options.path)) {
            cookie.setPath(options.path);
        }
        if (Strings.isNotBlank(options.domain)) {
            cookie.setDomain(options.domain);
        }
        if (options.secure) {
            cookie.setSecure(true);
        }
        if (options.httpOnly) {
            cookie.setHttpOnly(true);
        }
        if (Strings.isNotBlank(options.sameSite)) {
            cookie.setAttribute("SameSite", options.sameSite);
        }
        // Helpers that write a servlet cookie with optional attributes taken from a CookieOptions
        // holder, and read a cookie's value back by name. The two methods share no state, and a
        // blank path, domain or SameSite is left unset rather than written empty.
        cookie.setMaxAge((int) TimeUnit.MINUTES.toSeconds(age));
        response.addCookie(cookie);
    }

    public String getCookieValue(HttpServletRequest request, String name) {
        Cookie[] cookies = request.getCookies();
        if (cookies != null) {
            for (Cookie cookie : cookies) {
                // Names match ignoring case, and a match with a blank value is skipped, so the
                // first matching cookie with a non-blank value wins.
                if (Strings.equalsIgnoreCase(cookie.getName(), name)) {
                    String value = cookie.getValue();
                    if (Strings.isNotBlank(value)) {
                        return value;
                    }
                }
            }
        }
        // Reached when the request has no cookies or no match has a non-blank value.
        return null;
    }

    /**
     * Null or blank strings leave their attribute out, and a false flag is simply not set.
     */
    @Data
    @AllArgsConstructor
    @NoArgsConstructor
    @Builder
    public static class CookieOptions {
        @Nullable
        String path;
        @Nullable
        String domain;
        boolean secure;
        boolean httpOnly;
        @Nullable
        String sameSite;
    }

}
