package tech.evronor.nif.support.tiangong.servlet.async;

import jakarta.servlet.AsyncContext;
import jakarta.servlet.AsyncEvent;
import jakarta.servlet.AsyncListener;
import jakarta.servlet.ServletContext;
import jakarta.servlet.ServletException;
import jakarta.servlet.ServletRequest;
import jakarta.servlet.ServletResponse;
import jakarta.servlet.http.HttpServletResponse;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.atomic.AtomicReference;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import tech.evronor.nif.support.tiangong.servlet.TiangongHttpServletRequest;

/**
 * Tiangong AsyncContext 实现。
 * <p>
 * 真正地将 {@code request.startAsync()} 后的任务移交到内置异步工作线程池，
 * 容器主线程立即返回，待 {@code complete()} 调用后再发送响应。
 * 支持超时调度、监听器回调以及统一的异常处理。
 */
public class AsyncContextImpl implements AsyncContext {

    private static final Logger log = LoggerFactory.getLogger(AsyncContextImpl.class);
    private final ServletRequest request;
    private ServletResponse response;
    /**
     * Read by scheduleTimeout on whichever thread calls setTimeout. Zero or negative means no
     * timeout task is scheduled.
     */
    private volatile long timeoutMs;
    private final List<AsyncListener> listeners = new CopyOnWriteArrayList<>();
    /**
     * completed and dispatched are the two end states. Once either is set, complete() does nothing
     * and start() and dispatch() throw.
     */
    private volatile boolean completed = false;
    private volatile boolean dispatched = false;
    /**
     * Set when dispatch() comes before the container has returned from the first dispatch and
     * handed over its dispatch action; the request then still counts as async started.
     */
    private volatile boolean dispatchPending = false;
    /**
     * Taken with getAndSet(null), so each action runs at most once even if both the timeout thread
     * and a worker reach complete().
     */
    private final AtomicReference<Runnable> onCompleteAction = new AtomicReference<>();
    private final AtomicReference<Runnable> onDispatchAction = new AtomicReference<>();
    private final AtomicReference<ScheduledFuture<?>> timeoutFuture = new AtomicReference<>();

    public AsyncContextImpl(ServletRequest request, ServletResponse response, long timeoutMs) {
        this.request = request;
        this.response = response;
        this.timeoutMs = timeoutMs;
        // The timer is armed before listeners get onStartAsync. With timeoutMs 30000 the timeout
        // task fires 30 s after construction unless complete() or dispatch() cancels it first.
        scheduleTimeout();
        fireOnStart();
    }

    private void scheduleTimeout() {
        // Snapshot the volatile field so the check and the delay use the same value.
        long t = timeoutMs;
        // Drop any earlier timer, so a positive setTimeout restarts the countdown instead of
        // leaving two tasks pending, and zero or less switches the timeout off.
        cancelTimeout();
        if (t <= 0) {
            return;
        }
        // schedule may return null when the scheduler is closed or rejects the task. The request
        // is then not monitored, and cancelTimeout accepts the null.
        timeoutFuture.set(AsyncExecutor.schedule(() -> {
            // cancel(false) does not stop a task that has already started, so this re-check keeps
            // a late timeout from firing after completion or dispatch.
            if (!completed && !dispatched) {
                try {
                    fireOnTimeout();
                    // A timeout ends the request through the normal completion path, so the
                    // complete action and onComplete still run.
                    complete();
                } catch (Exception e) {
                    log.debug("Async timeout handler error", e);
                }
            }
        }, t));
    }

    private void cancelTimeout() {
        ScheduledFuture<?> f = timeoutFuture.getAndSet(null);
        if (f != null) {
            // false: do not interrupt a timeout task that is already running, which may be inside
            // listener callbacks.
            f.cancel(false);
        }
    }

    /**
     * 由容器设置完成动作（如发送响应），调用后任务即被视为完成。
     */
    public void setOnCompleteAction(Runnable action) {
        this.onCompleteAction.set(action);
    }

    /**
     * 由容器设置 dispatch 动作。
     */
    public void setOnDispatchAction(Runnable action) {
        synchronized (this) {
            if (!dispatchPending) {
                this.onDispatchAction.set(action);
                return;
            }
            dispatchPending = false;
        }
        // dispatch() was called while the first dispatch was still running: run it now.
        runDispatch(action);
    }

    @Override
    public ServletRequest getRequest() {
        return request;
    }

    @Override
    public ServletResponse getResponse() {
        return response;
    }

    @Override
    public boolean hasOriginalRequestAndResponse() {
        return true;
    }

    /**
     * 将异步任务移交给 Tiangong 内置的异步工作线程池执行。
     * 容器主线程立即返回，真正的业务逻辑在工作线程中运行。
     * 线程池见 {@link AsyncExecutor}。
     * <p>
     * 拒绝策略：当工作线程池队列满时，Tiangong 不会静默降级为主线程同步执行
     * （那会破坏 {@code request.startAsync()} 的异步语义），而是快速触发
     * {@link AsyncListener#onError(AsyncEvent)} 监听器并以错误完成异步任务，
     * 避免请求悬挂。这一降级行为是 Tiangong 的设计选择，Servlet 规范中未明确定义。
     */
    @Override
    public void start(Runnable run) {
        if (completed || dispatched) {
            throw new IllegalStateException("AsyncContext has been completed or dispatched");
        }
        // Catching Throwable makes a failing task report onError instead of dying on the worker
        // thread. Unless a listener ended it, the context is then completed as a 500 through the
        // container's error page.
        boolean accepted = AsyncExecutor.execute(() -> {
            try {
                run.run();
            } catch (Throwable t) {
                log.debug("Async runnable error", t);
                fireOnError(t);
                if (!completed && !dispatched && response instanceof HttpServletResponse http) {
                    http.setStatus(HttpServletResponse.SC_INTERNAL_SERVER_ERROR);
                }
                complete();
            }
        });
        if (!accepted) {
            // 快速失败：工作线程池队列满，触发 onError 并以错误完成异步任务，
            // 拒绝同步执行，保持 request.startAsync() 的异步语义。
            // 注意：Servlet 规范未明确定义此场景，这是 Tiangong 的设计选择。
            RejectedExecutionException rejected = new RejectedExecutionException(
                    "Async worker queue is full, async task rejected");
            log.warn("Async task rejected: worker queue is full");
            fireOnError(rejected);
            // Answered 503 through the container's error page. Runs on the caller's thread, so the
            // complete action has run before start() returns.
            if (response instanceof HttpServletResponse http) {
                http.setStatus(HttpServletResponse.SC_SERVICE_UNAVAILABLE);
            }
            complete();
        }
    }

    @Override
    public void complete() {
        // Repeated calls, or a call after dispatch, return without running the action or the
        // listeners again.
        if (completed || dispatched) {
            return;
        }
        // Set before running the action so a timeout task that starts now sees the flag and backs
        // off.
        completed = true;
        cancelTimeout();
        // 触发完成动作（发送响应）
        Runnable action = onCompleteAction.getAndSet(null);
        if (action != null) {
            try {
                // Errors from the action are logged and swallowed so onComplete listeners still
                // fire.
                action.run();
            } catch (Exception e) {
                log.debug("Async complete action error", e);
            }
        }
        fireOnComplete();
    }

    @Override
    public void dispatch() {
        dispatch(null);
    }

    @Override
    public void dispatch(String path) {
        dispatch(null, path);
    }

    @Override
    public void dispatch(ServletContext context, String path) {
        if (completed || dispatched) {
            throw new IllegalStateException("AsyncContext already completed or dispatched");
        }
        // Marked first so the timeout task and any later complete() become no-ops.
        dispatched = true;
        cancelTimeout();
        // A null path leaves the request untouched. The path is stored only on
        // TiangongHttpServletRequest.
        if (path != null && request instanceof TiangongHttpServletRequest req) {
            req.setAsyncDispatchPath(path);
        }
        // Listeners get onComplete once the dispatched request has run, as the servlet spec has it
        // (Spring MVC clears its async result in onComplete). Unlike in complete(), an exception
        // from the dispatch action propagates to the caller.
        Runnable dispatchAction;
        synchronized (this) {
            dispatchAction = onDispatchAction.getAndSet(null);
            dispatchPending = dispatchAction == null;
        }
        if (dispatchAction != null) {
            runDispatch(dispatchAction);
        }
    }

    private void runDispatch(Runnable dispatchAction) {
        try {
            dispatchAction.run();
        } finally {
            fireOnComplete();
        }
    }

    @Override
    public void setTimeout(long timeout) {
        this.timeoutMs = timeout;
        // For a positive value the countdown restarts from this call. For example,
        // setTimeout(5000) fires 5 s from now.
        scheduleTimeout();
    }

    @Override
    public long getTimeout() {
        return timeoutMs;
    }

    @Override
    public void addListener(AsyncListener listener) {
        listeners.add(listener);
    }

    @Override
    public void addListener(AsyncListener listener, ServletRequest servletRequest, ServletResponse servletResponse) {
        listeners.add(listener);
    }

    @Override
    public <T extends AsyncListener> T createListener(Class<T> clazz) throws ServletException {
        try {
            // Needs a no-arg constructor. Any failure, including a missing constructor, is wrapped
            // in ServletException.
            return clazz.getDeclaredConstructor().newInstance();
        } catch (Exception e) {
            throw new ServletException("Failed to create AsyncListener", e);
        }
    }

    private void fireOnComplete() {
        AsyncEvent event = new AsyncEvent(this, request, response, null);
        // Iterating over a copy lets a listener add another listener during the callback without a
        // ConcurrentModificationException.
        for (AsyncListener listener : new ArrayList<>(listeners)) {
            try {
                listener.onComplete(event);
            } catch (Exception e) {
                log.debug("AsyncListener onComplete error", e);
            }
        }
    }

    private void fireOnError(Throwable t) {
        AsyncEvent event = new AsyncEvent(this, request, response, t);
        for (AsyncListener listener : new ArrayList<>(listeners)) {
            try {
                listener.onError(event);
            } catch (Exception e) {
                log.debug("AsyncListener onError error", e);
            }
        }
    }

    private void fireOnTimeout() {
        AsyncEvent event = new AsyncEvent(this, request, response, null);
        for (AsyncListener listener : new ArrayList<>(listeners)) {
            try {
                listener.onTimeout(event);
            } catch (Exception e) {
                log.debug("AsyncListener onTimeout error", e);
            }
        }
    }

    private void fireOnStart() {
        AsyncEvent event = new AsyncEvent(this, request, response, null);
        for (AsyncListener listener : new ArrayList<>(listeners)) {
            try {
                listener.onStartAsync(event);
            } catch (Exception e) {
                log.debug("AsyncListener onStartAsync error", e);
            }
        }
    }

    /**
     * 是否已完成。
     */
    public boolean isCompleted() {
        return completed;
    }

    /**
     * 是否已 dispatch。
     */
    public boolean isDispatched() {
        return dispatched && !dispatchPending;
    }
}
