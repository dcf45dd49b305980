/*
 * Defines a pluggable source of trace IDs; the nested default implementation returns whatever
 * TraceContext.generateTraceId() produces, adding no logic of its own.
 */
package tech.evronor.nif.trace.service;

import tech.evronor.nif.trace.TraceContext;

/**
 * 链路ID生成器
 */
public interface TraceIdGenerator {

    /**
     * 生成链路ID
     *
     * @return 链路ID
     */
    String generate();

    /**
     * 默认生成器，使用 {@link TraceContext#generateTraceId()}
     */
    class DefaultTraceIdGenerator implements TraceIdGenerator {

        @Override
        public String generate() {
            return TraceContext.generateTraceId();
        }
    }
}
