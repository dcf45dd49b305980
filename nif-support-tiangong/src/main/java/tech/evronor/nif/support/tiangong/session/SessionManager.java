/*
 * Keeps HTTP sessions in memory, keyed by a random id. Expiry is checked lazily: getSession drops
 * an expired session when it is looked up, and createSession sweeps every expired session before
 * adding a new one. MemorySession is an inner class, so its invalidate() removes it from the
 * shared map directly. isValid tests that exact object without touching its access time. Each
 * session takes its timeout in seconds from the context when it is created, and the timeout can be
 * changed per session afterwards.
 */
package tech.evronor.nif.support.tiangong.session;

import jakarta.servlet.ServletContext;
import jakarta.servlet.http.HttpSession;

import java.security.SecureRandom;
import java.util.Collections;
import java.util.Enumeration;
import java.util.HexFormat;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * 内存会话管理器。
 *
 * <p>会话的最大不活动时间取自上下文的 {@link ServletContext#getSessionTimeout()}（秒），
 * 过期会话在下次访问时移除；不大于 0 表示永不过期。
 */
public class SessionManager {

    private static final SecureRandom RANDOM = new SecureRandom();

    private final ServletContext context;
    /**
     * A concurrent map, because lookups and creations arrive from different request threads
     * without a lock.
     */
    private final Map<String, MemorySession> sessions = new ConcurrentHashMap<>();

    public SessionManager(ServletContext context) {
        this.context = context;
    }

    /**
     * 按 ID 取会话，并刷新其最后访问时间。
     *
     * @return 会话；不存在或已过期时返回 null
     */
    public HttpSession getSession(String id) {
        // ConcurrentHashMap rejects a null key with NullPointerException, so callers must pass a
        // non-null id.
        MemorySession session = sessions.get(id);
        if (session == null) {
            return null;
        }
        // With an 1800 s timeout and the last access at time t, a lookup at t + 1,800,001 ms finds
        // the session expired.
        if (session.isExpired(System.currentTimeMillis())) {
            // invalidate() removes the session from the map, so a later lookup of the same id
            // returns null at once.
            session.invalidate();
            return null;
        }
        // Pushes expiry forward and clears isNew, so the session counts as not new from its first
        // lookup onward.
        session.access();
        return session;
    }

    /**
     * 会话仍由本管理器持有（未失效）时返回 true；不刷新访问时间。
     */
    public boolean isValid(HttpSession session) {
        // Compares object identity, so a different object with the same id fails. getId() skips
        // checkValid, so an invalidated session returns false instead of throwing.
        return sessions.get(session.getId()) == session;
    }

    /**
     * 新建会话，同时清理已过期的会话。
     */
    public HttpSession createSession() {
        long now = System.currentTimeMillis();
        // Expired sessions that are never looked up again are dropped here; the sweep walks every
        // stored session.
        sessions.values().removeIf(s -> s.isExpired(now));
        byte[] bytes = new byte[16];
        RANDOM.nextBytes(bytes);
        // 16 random bytes give 32 uppercase hex characters. The context timeout is read once here,
        // so later changes to it leave existing sessions alone.
        MemorySession session = new MemorySession(HexFormat.of().withUpperCase().formatHex(bytes),
                context.getSessionTimeout());
        sessions.put(session.getId(), session);
        return session;
    }

    /** 内存中的 HttpSession。 */
    private class MemorySession implements HttpSession {

        private final String id;
        private final long creationTime = System.currentTimeMillis();
        private final Map<String, Object> attributes = new ConcurrentHashMap<>();
        /**
         * volatile, because request threads read and write these fields without locking.
         */
        private volatile long lastAccessedTime = creationTime;
        private volatile int maxInactiveInterval;
        private volatile boolean isNew = true;
        private volatile boolean valid = true;

        MemorySession(String id, int maxInactiveInterval) {
            this.id = id;
            this.maxInactiveInterval = maxInactiveInterval;
        }

        void access() {
            lastAccessedTime = System.currentTimeMillis();
            isNew = false;
        }

        boolean isExpired(long now) {
            // A timeout of zero or less means the session never expires. The 1000L factor does the
            // multiplication in long, so large second values do not overflow int.
            return maxInactiveInterval > 0 && now - lastAccessedTime > maxInactiveInterval * 1000L;
        }

        /**
         * Guards the time, attribute and isNew accessors; getId, getServletContext and the
         * max-interval methods work even after invalidation.
         */
        private void checkValid() {
            if (!valid) {
                throw new IllegalStateException("Session already invalidated: " + id);
            }
        }

        @Override
        public long getCreationTime() {
            checkValid();
            return creationTime;
        }

        @Override
        public String getId() {
            return id;
        }

        @Override
        public long getLastAccessedTime() {
            checkValid();
            return lastAccessedTime;
        }

        @Override
        public ServletContext getServletContext() {
            return context;
        }

        @Override
        public void setMaxInactiveInterval(int interval) {
            this.maxInactiveInterval = interval;
        }

        @Override
        public int getMaxInactiveInterval() {
            return maxInactiveInterval;
        }

        @Override
        public Object getAttribute(String name) {
            checkValid();
            return attributes.get(name);
        }

        @Override
        public Enumeration<String> getAttributeNames() {
            checkValid();
            return Collections.enumeration(attributes.keySet());
        }

        @Override
        public void setAttribute(String name, Object value) {
            checkValid();
            // A null value removes the attribute, since ConcurrentHashMap cannot store nulls.
            if (value == null) {
                attributes.remove(name);
            } else {
                attributes.put(name, value);
            }
        }

        @Override
        public void removeAttribute(String name) {
            checkValid();
            attributes.remove(name);
        }

        @Override
        public void invalidate() {
            checkValid();
            // The flag is cleared before removal, so other threads fail checkValid while cleanup
            // runs; a second invalidate() throws IllegalStateException.
            valid = false;
            sessions.remove(id);
            attributes.clear();
        }

        @Override
        public boolean isNew() {
            checkValid();
            return isNew;
        }
    }
}
