/*
 * Guards annotated controller methods by checking the request signature before the method runs.
 * around decides whether checking applies: it must be enabled, run inside a servlet request, and
 * find the annotation. verify then runs its checks in a fixed order: header presence, timestamp
 * window, signature, and finally nonce registration. Because the nonce is stored only after the
 * signature passes, requests with bad signatures do not use up nonces. The signed map merges
 * request parameters with flattened @RequestBody arguments and must match what the client signed.
 */
package tech.evronor.nif.web.sign;

import jakarta.servlet.http.HttpServletRequest;

import java.lang.annotation.Annotation;
import java.lang.reflect.Method;
import java.util.Map;

import org.aspectj.lang.ProceedingJoinPoint;
import org.aspectj.lang.annotation.Around;
import org.aspectj.lang.annotation.Aspect;
import org.aspectj.lang.reflect.MethodSignature;
import org.nutz.lang.Strings;
import org.nutz.log.Log;
import org.nutz.log.Logs;
import org.springframework.core.annotation.AnnotatedElementUtils;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.context.request.RequestAttributes;
import org.springframework.web.context.request.RequestContextHolder;
import org.springframework.web.context.request.ServletRequestAttributes;

/**
 * 签名验证切面
 * <p>
 * 拦截标注 {@link SignVerify} 的方法或类，从注解指定的 header 中读取 appId、签名、时间戳（秒）和 nonce，
 * 依次校验时间戳是否过期、签名是否正确、nonce 是否重放，任一失败抛出 {@link SignVerifyException}。
 * 参与签名的参数为 {@link SignVerifier#extractParams} 提取的请求参数，加上 {@code @RequestBody} 对象的字段
 * （按 {@link SignParamBuilder#fromPojo} 展开，与客户端 generateSignInfoFromPojo 一致）。
 * </p>
 */
@Aspect
public class SignVerifyAspect {

    private static final Log logger = Logs.get();

    private final SignVerifier signVerifier;
    /**
     * When false, every intercepted call proceeds without any checks.
     */
    private final boolean enabled;
    private final NonceCache nonceCache;

    public SignVerifyAspect(SignVerifier signVerifier, boolean enabled, NonceCache nonceCache) {
        this.signVerifier = signVerifier;
        this.enabled = enabled;
        this.nonceCache = nonceCache;
    }

    @Around("@annotation(tech.evronor.nif.web.sign.SignVerify) || @within(tech.evronor.nif.web.sign.SignVerify)")
    public Object around(ProceedingJoinPoint joinPoint) throws Throwable {
        RequestAttributes attributes = RequestContextHolder.getRequestAttributes();
        // Outside a servlet request, for example an annotated bean called from a background
        // thread, there are no headers to read, so the call proceeds without verification.
        if (!enabled || !(attributes instanceof ServletRequestAttributes servletAttributes)) {
            return joinPoint.proceed();
        }
        Method method = ((MethodSignature) joinPoint.getSignature()).getMethod();
        // 方法级别注解优先于类级别
        SignVerify signVerify = AnnotatedElementUtils.findMergedAnnotation(method, SignVerify.class);
        if (signVerify == null) {
            // The class-level lookup uses the target object's class taken from the join point.
            signVerify = AnnotatedElementUtils.findMergedAnnotation(joinPoint.getTarget().getClass(), SignVerify.class);
        }
        if (signVerify != null) {
            verify(servletAttributes.getRequest(), signVerify, method, joinPoint.getArgs());
        }
        return joinPoint.proceed();
    }

    private void verify(HttpServletRequest request, SignVerify signVerify, Method method, Object[] args) {
        String appId = request.getHeader(signVerify.appIdHeader());
        String sign = request.getHeader(signVerify.signHeader());
        String timestamp = request.getHeader(signVerify.timestampHeader());
        // With nonce checks off, nonce stays null and is handed to the verifier as null.
        String nonce = signVerify.enableNonce() ? request.getHeader(signVerify.nonceHeader()) : null;
        if (Strings.isBlank(appId) || Strings.isBlank(sign) || Strings.isBlank(timestamp)
                || (signVerify.enableNonce() && Strings.isBlank(nonce))) {
            throw new SignVerifyException("签名参数缺失");
        }

        long requestTime;
        try {
            // Expects seconds since the epoch, trimmed of spaces; a millisecond value is about a
            // thousand times larger and therefore fails the window check as expired.
            requestTime = Long.parseLong(timestamp.trim());
        } catch (NumberFormatException e) {
            throw new SignVerifyException("时间戳格式错误: " + timestamp);
        }
        long now = System.currentTimeMillis() / 1000;
        // The window is symmetric: with expireSeconds 300, a timestamp 300 seconds in the past or
        // future passes and one 301 seconds away fails, which also covers client clocks that run
        // ahead.
        if (Math.abs(now - requestTime) > signVerify.expireSeconds()) {
            throw new SignVerifyException("请求已过期");
        }

        // putAll below adds to this map, so extractParams must return a mutable map; body fields
        // overwrite request parameters that share the same name.
        Map<String, String> params = signVerifier.extractParams(request);
        Annotation[][] parameterAnnotations = method.getParameterAnnotations();
        for (int i = 0; i < args.length && i < parameterAnnotations.length; i++) {
            for (Annotation annotation : parameterAnnotations[i]) {
                // Only arguments marked @RequestBody contribute, and a null body adds nothing
                // because fromPojo returns an empty map for it.
                if (annotation instanceof RequestBody) {
                    params.putAll(SignParamBuilder.fromPojo(args[i]));
                }
            }
        }

        // The timestamp and request URI are handed to the verifier together with the merged
        // parameters.
        if (!signVerifier.verify(params, sign, appId, signVerify.algorithm(), timestamp,
                request.getRequestURI(), nonce)) {
            logger.warnf("验签失败, appId: %s, uri: %s", appId, request.getRequestURI());
            throw new SignVerifyException("签名验证失败");
        }

        // 时间窗口两侧各 expireSeconds，nonce 至少保留到时间戳失效
        if (signVerify.enableNonce()
                && !nonceCache.setIfAbsent(appId + ":" + nonce, timestamp, signVerify.expireSeconds() * 2)) {
            // A false result means the key appId:nonce is already stored, as in a replay of an
            // already accepted request within the TTL; because keys are scoped per appId, two apps
            // may use the same nonce value.
            throw new SignVerifyException("请求重复(nonce 已使用)");
        }
    }
}
