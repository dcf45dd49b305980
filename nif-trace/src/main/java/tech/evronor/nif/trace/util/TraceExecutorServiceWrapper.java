/*
 * Decorates an ExecutorService so that every task it accepts carries the trace ID of the thread
 * that submitted it. Single submissions and bulk invoke calls both pass their tasks through
 * TraceContext.wrap before handing them to the delegate. Shutdown and termination calls go
 * straight through. The wrapper keeps no state besides the delegate, so shutting down the wrapper
 * shuts down the underlying pool as well.
 */
package tech.evronor.nif.trace.util;

import java.util.Collection;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

import lombok.RequiredArgsConstructor;

import tech.evronor.nif.trace.TraceContext;

/**
 * 传播链路ID的ExecutorService包装器
 * <p>
 * 任务在提交时包装，携带提交线程的链路ID；生命周期方法直接委托给原始ExecutorService。
 */
@RequiredArgsConstructor
public class TraceExecutorServiceWrapper implements ExecutorService {

    /**
     * The executor that actually runs the work and owns the pool's lifecycle; set through the
     * Lombok-generated constructor.
     */
    private final ExecutorService delegate;

    @Override
    public void execute(Runnable command) {
        // Wrapping happens here on the calling thread, so the captured trace ID belongs to the
        // submitter, not to whichever worker later runs the task.
        delegate.execute(TraceContext.wrap(command));
    }

    @Override
    public <T> Future<T> submit(Callable<T> task) {
        return delegate.submit(TraceContext.wrap(task));
    }

    @Override
    public <T> Future<T> submit(Runnable task, T result) {
        return delegate.submit(TraceContext.wrap(task), result);
    }

    @Override
    public Future<?> submit(Runnable task) {
        return delegate.submit(TraceContext.wrap(task));
    }

    @Override
    public <T> List<Future<T>> invokeAll(Collection<? extends Callable<T>> tasks) throws InterruptedException {
        return delegate.invokeAll(wrap(tasks));
    }

    @Override
    public <T> List<Future<T>> invokeAll(Collection<? extends Callable<T>> tasks, long timeout, TimeUnit unit)
            throws InterruptedException {
        return delegate.invokeAll(wrap(tasks), timeout, unit);
    }

    @Override
    public <T> T invokeAny(Collection<? extends Callable<T>> tasks) throws InterruptedException, ExecutionException {
        return delegate.invokeAny(wrap(tasks));
    }

    @Override
    public <T> T invokeAny(Collection<? extends Callable<T>> tasks, long timeout, TimeUnit unit)
            throws InterruptedException, ExecutionException, TimeoutException {
        return delegate.invokeAny(wrap(tasks), timeout, unit);
    }

    @Override
    public void shutdown() {
        delegate.shutdown();
    }

    @Override
    public List<Runnable> shutdownNow() {
        return delegate.shutdownNow();
    }

    @Override
    public boolean isShutdown() {
        return delegate.isShutdown();
    }

    @Override
    public boolean isTerminated() {
        return delegate.isTerminated();
    }

    @Override
    public boolean awaitTermination(long timeout, TimeUnit unit) throws InterruptedException {
        return delegate.awaitTermination(timeout, unit);
    }

    /**
     * Wraps each callable in the collection's iteration order, so the futures that invokeAll
     * returns still line up one-to-one with the caller's tasks.
     */
    private <T> List<Callable<T>> wrap(Collection<? extends Callable<T>> tasks) {
        return tasks.stream().map(TraceContext::wrap).toList();
    }
}
