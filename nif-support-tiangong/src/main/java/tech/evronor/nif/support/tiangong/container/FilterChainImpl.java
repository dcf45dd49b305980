/*
 * Runs a list of servlet filters in order and then the target servlet, keeping its position in a
 * field, so an instance covers one pass. Each filter moves on by calling doFilter on this same
 * object. An exception from a filter is logged and reported to the optional callback once. The
 * same exception is then rethrown unchanged through every enclosing filter frame.
 */
package tech.evronor.nif.support.tiangong.container;

import jakarta.servlet.Filter;
import jakarta.servlet.FilterChain;
import jakarta.servlet.Servlet;
import jakarta.servlet.ServletException;
import jakarta.servlet.ServletRequest;
import jakarta.servlet.ServletResponse;

import java.io.IOException;
import java.util.List;
import java.util.function.Consumer;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 过滤器链实现。
 * <p>
 * 按顺序执行过滤器，最后执行目标 Servlet。
 * 使用索引追踪当前执行位置，避免重复执行和跳过。
 * </p>
 *
 */
public class FilterChainImpl implements FilterChain {

    private static final Logger log = LoggerFactory.getLogger(FilterChainImpl.class);

    private final List<Filter> filters;
    private final Servlet servlet;
    private final Consumer<Filter> onFilterError;
    /**
     * Advanced before a filter runs, so the filter's nested doFilter call resumes at the next
     * filter; it is never reset.
     */
    private int currentIndex = 0;
    /**
     * Last exception sent up through this chain by a filter or the servlet; outer frames compare
     * against it by identity.
     */
    private Exception propagated;

    /**
     * 创建过滤器链。
     *
     * @param filters 过滤器列表
     * @param servlet 目标 Servlet
     */
    public FilterChainImpl(List<Filter> filters, Servlet servlet) {
        this(filters, servlet, null);
    }

    public FilterChainImpl(List<Filter> filters, Servlet servlet, Consumer<Filter> onFilterError) {
        this.filters = filters;
        this.servlet = servlet;
        this.onFilterError = onFilterError;
    }

    @Override
    public void doFilter(ServletRequest request, ServletResponse response)
            throws IOException, ServletException {
        // Each pass either returns or throws, so one call runs at most one filter; deeper filters
        // run inside the nested calls.
        while (currentIndex < filters.size()) {
            // Short-circuit if response is already committed
            if (response.isCommitted()) {
                log.debug("Response already committed, skipping remaining filters");
                return;
            }
            Filter filter = filters.get(currentIndex++);
            try {
                filter.doFilter(request, response, this);
                // A filter that never calls chain.doFilter ends the chain here; later filters and
                // the servlet are skipped.
                return;
            } catch (Exception e) {
                // E.g. inner filter B throws X; its frame records X and rethrows, and filter A's
                // frame sees X == propagated and rethrows without logging or calling the callback
                // again.
                if (e == propagated) {
                    throw e;
                }
                log.error("Filter [{}] threw exception during doFilter, removing from chain",
                        filter.getClass().getName(), e);
                if (onFilterError != null) {
                    // Callback failures are swallowed so the filter's own exception is the one
                    // rethrown.
                    try { onFilterError.accept(filter); } catch (Exception ignored) {}
                }
                propagated = e;
                throw e;
            }
        }
        // Reached only after every filter has passed control on; a null servlet or a committed
        // response ends the chain quietly.
        if (servlet != null && !response.isCommitted()) {
            try {
                servlet.service(request, response);
            } catch (IOException | ServletException | RuntimeException e) {
                // Recorded so enclosing filter frames rethrow it as is instead of blaming
                // themselves.
                propagated = e;
                throw e;
            }
        }
    }
}
