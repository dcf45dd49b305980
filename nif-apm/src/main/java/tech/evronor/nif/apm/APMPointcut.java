/*
 * Subclass of Spring's AspectJExpressionPointcut that adds no behaviour, giving the APM pointcut
 * its own type.
 */
package tech.evronor.nif.apm;

import org.springframework.aop.aspectj.AspectJExpressionPointcut;

/**
 * @descript: APMPointcut
 */
public class APMPointcut extends AspectJExpressionPointcut {

    private static final long serialVersionUID = 1L;
}
