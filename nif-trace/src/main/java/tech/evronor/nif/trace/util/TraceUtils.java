package tech.evronor.nif.trace.util;

import java.util.concurrent.Callable;
import java.util.concurrent.Executor;
import java.util.concurrent.ExecutorService;
import java.util.function.Supplier;

import lombok.experimental.UtilityClass;

import tech.evronor.nif.trace.TraceContext;
import tech.evronor.nif.trace.TracePropagationUtil;

/**
 * 链路ID工具类
 * 提供便捷的链路ID操作方法，简化链路ID的管理和使用。
 * 所有方法都是静态工具方法，作为TraceContext的包装，提供更简洁的API。
 *
 * @see TraceContext 链路ID核心管理类
 */
@UtilityClass
public final class TraceUtils {

    /**
     * 获取当前线程的链路ID
     *
     * @return 当前线程的链路ID，若未设置则返回null
     */
    public String getCurrentTraceId() {
        return TraceContext.getTraceId();
    }

    /**
     * 设置当前线程的链路ID
     *
     * @param traceId 要设置的链路ID
     */
    public void setCurrentTraceId(String traceId) {
        // Passing null removes the id from both the ThreadLocal and the MDC.
        TraceContext.setTraceId(traceId);
    }

    /**
     * 生成新的链路ID
     *
     * @return 生成的链路ID
     */
    public String generateNewTraceId() {
        return TraceContext.generateTraceId();
    }

    /**
     * 清除当前线程的链路ID
     */
    public void clearCurrentTraceId() {
        TraceContext.clear();
    }

    /**
     * 包装Callable，确保链路ID在异步执行时正确传递
     *
     * @param callable 要包装的Callable任务
     * @param <T>      返回值类型
     * @return 包装后的Callable，具有链路ID传递能力
     */
    public <T> Callable<T> wrapCallable(Callable<T> callable) {
        // Capture happens here, on the calling thread, not when the task later runs.
        return TraceContext.wrap(callable);
    }

    /**
     * 包装Runnable，确保链路ID在异步执行时正确传递
     *
     * @param runnable 要包装的Runnable任务
     * @return 包装后的Runnable，具有链路ID传递能力
     */
    public Runnable wrapRunnable(Runnable runnable) {
        return TraceContext.wrap(runnable);
    }

    /**
     * 包装Supplier，确保链路ID在异步执行时正确传递
     *
     * @param supplier 要包装的Supplier任务
     * @param <T>      返回值类型
     * @return 包装后的Supplier，具有链路ID传递能力
     */
    public <T> Supplier<T> wrapSupplier(Supplier<T> supplier) {
        return TraceContext.wrap(supplier);
    }

    /**
     * 获取当前线程的链路上下文包装器
     * 用于在新线程中传递链路ID。
     *
     * @return 将当前链路ID包装的包装器
     */
    public TracePropagationUtil.TraceContextWrapper currentTraceContext() {
        // Snapshot of the id at call time; apply it on the target thread and clear it there
        // afterwards.
        return TracePropagationUtil.currentTraceContext();
    }

    /**
     * 包装Executor，使其任务自动传播链路ID
     *
     * @param executor 要包装的原始Executor
     * @return 包装后的Executor，会自动传播链路ID
     */
    public Executor wrapExecutor(Executor executor) {
        // Each command is wrapped when execute is called, so it carries the id of the thread
        // calling execute, not the thread that created this Executor.
        return command -> executor.execute(wrapRunnable(command));
    }

    /**
     * 包装ExecutorService，使其任务自动传播链路ID
     *
     * @param executorService 要包装的原始ExecutorService
     * @return 包装后的ExecutorService，会自动传播链路ID
     */
    public ExecutorService wrapExecutorService(ExecutorService executorService) {
        return new TraceExecutorServiceWrapper(executorService);
    }
}
