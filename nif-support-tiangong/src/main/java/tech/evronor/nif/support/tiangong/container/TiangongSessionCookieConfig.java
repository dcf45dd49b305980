/*
 * Holds the session cookie settings as plain mutable fields, with no checks on what is set, and
 * keeps extra cookie attributes in a map that callers can read but not change.
 */
package tech.evronor.nif.support.tiangong.container;

import jakarta.servlet.SessionCookieConfig;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * 会话 Cookie 配置。
 *
 * <p>名称为 null 时请求使用 JSESSIONID，路径为 null 时使用上下文路径；maxAge 默认 -1（浏览器会话 Cookie）。
 */
public class TiangongSessionCookieConfig implements SessionCookieConfig {

    private String name;
    private String domain;
    private String path;
    private String comment;
    /**
     * HttpOnly starts on and Secure starts off, so a caller that never calls the setters gets an
     * HttpOnly cookie that is also sent over plain HTTP.
     */
    private boolean httpOnly = true;
    private boolean secure;
    private int maxAge = -1;
    /**
     * LinkedHashMap keeps attributes in the order their names were first set; setting a name again
     * replaces its value but keeps its place.
     */
    private final Map<String, String> attributes = new LinkedHashMap<>();

    @Override
    public void setName(String name) {
        this.name = name;
    }

    @Override
    public String getName() {
        return name;
    }

    @Override
    public void setDomain(String domain) {
        this.domain = domain;
    }

    @Override
    public String getDomain() {
        return domain;
    }

    @Override
    public void setPath(String path) {
        this.path = path;
    }

    @Override
    public String getPath() {
        return path;
    }

    @Override
    public void setComment(String comment) {
        this.comment = comment;
    }

    @Override
    public String getComment() {
        return comment;
    }

    @Override
    public void setHttpOnly(boolean httpOnly) {
        this.httpOnly = httpOnly;
    }

    @Override
    public boolean isHttpOnly() {
        return httpOnly;
    }

    @Override
    public void setSecure(boolean secure) {
        this.secure = secure;
    }

    @Override
    public boolean isSecure() {
        return secure;
    }

    @Override
    public void setMaxAge(int maxAge) {
        this.maxAge = maxAge;
    }

    @Override
    public int getMaxAge() {
        return maxAge;
    }

    @Override
    public void setAttribute(String name, String value) {
        // A repeated name overwrites the earlier value instead of adding a second entry.
        attributes.put(name, value);
    }

    @Override
    public String getAttribute(String name) {
        return attributes.get(name);
    }

    @Override
    public Map<String, String> getAttributes() {
        // A read-only view, not a copy: later setAttribute calls show up in it, but callers cannot
        // change the map through it.
        return Collections.unmodifiableMap(attributes);
    }
}
