/*
 * Guards bean methods that carry Auth, on the method or on the class, with one around advice. Each
 * call passes three steps in order: a whitelisted request path proceeds at once; otherwise
 * AuthService must report the caller authenticated; then the values of the effective annotation
 * are matched against the user's roles or permissions. The only state is the injected service and
 * the whitelist patterns, which every call reads.
 */
package tech.evronor.nif.auth.aop;

import java.lang.reflect.Method;
import java.util.Arrays;
import java.util.List;

import lombok.RequiredArgsConstructor;

import org.aspectj.lang.ProceedingJoinPoint;
import org.aspectj.lang.annotation.Around;
import org.aspectj.lang.annotation.Aspect;
import org.aspectj.lang.reflect.MethodSignature;
import org.nutz.lang.Lang;
import org.springframework.aop.support.AopUtils;
import org.springframework.core.annotation.AnnotatedElementUtils;

import tech.evronor.nif.auth.AuthenticationException;
import tech.evronor.nif.auth.AuthorizationException;
import tech.evronor.nif.auth.service.AuthService;
import tech.evronor.nif.auth.service.HttpServletAuthService;

/**
 * {@link Auth} 切面：方法上的注解优先于类上的注解。
 * <p>
 * 白名单 url 直接放行；未认证抛出 {@link AuthenticationException}；
 * 按 {@link Auth#type()} 取角色或权限，按 {@link Auth#logical()} 做 AND / OR 校验，不满足抛出 {@link AuthorizationException}
 * </p>
 */
@Aspect
@RequiredArgsConstructor
public class TokenAuthInterceptor {

    private final AuthService authService;

    /**
     * 不需要认证的url模式
     */
    private final List<String> withoutAuthenticationUrlRegulars;

    @Around("@within(tech.evronor.nif.auth.aop.Auth) || @annotation(tech.evronor.nif.auth.aop.Auth)")
    public Object around(ProceedingJoinPoint point) throws Throwable {
        // Whitelisting skips both checks, so an anonymous call on a whitelisted path reaches even
        // role-guarded methods.
        if (whitelisted()) {
            return point.proceed();
        }
        if (!authService.authentication(withoutAuthenticationUrlRegulars)) {
            throw Lang.makeThrow(AuthenticationException.class, "用户未登录");
        }
        Auth auth = auth(point);
        if (auth != null && !permit(auth)) {
            throw Lang.makeThrow(AuthorizationException.class, "缺少%s: %s",
                    auth.type() == Auth.AuthType.ROLE ? "角色" : "权限", Arrays.toString(auth.value()));
        }
        return point.proceed();
    }

    /**
     * 请求路径命中白名单
     */
    private boolean whitelisted() {
        // Only an HttpServletAuthService can whitelist; with any other AuthService this returns
        // false. getRequestURI excludes the query string.
        return authService instanceof HttpServletAuthService service
                && service.pass(service.getRequest().getRequestURI(), withoutAuthenticationUrlRegulars);
    }

    /**
     * 方法上的 {@link Auth} 优先，其次为目标类上的
     */
    private Auth auth(ProceedingJoinPoint point) {
        Method method = ((MethodSignature) point.getSignature()).getMethod();
        // getTargetClass sees through proxies, so annotations on the real class are found; with no
        // target, the declaring class is used.
        Class<?> targetClass = point.getTarget() != null ? AopUtils.getTargetClass(point.getTarget()) : method.getDeclaringClass();
        Method specificMethod = AopUtils.getMostSpecificMethod(method, targetClass);
        // The merged lookup also finds Auth when it is used as a meta-annotation.
        Auth auth = AnnotatedElementUtils.findMergedAnnotation(specificMethod, Auth.class);
        return auth != null ? auth : AnnotatedElementUtils.findMergedAnnotation(targetClass, Auth.class);
    }

    /**
     * 按类型取当前用户的角色或权限，AND 需全部具备，OR 具备其一即可；未声明任何值时放行
     */
    private boolean permit(Auth auth) {
        if (auth.value().length == 0) {
            return true;
        }
        List<String> owned = auth.type() == Auth.AuthType.ROLE ? authService.roles() : authService.permissions();
        // A null list counts as empty, so any non-empty requirement then fails.
        List<String> has = owned == null ? List.of() : owned;
        // Example: roles [admin] with value {admin, ops} fail under AND because ops is missing,
        // and pass under OR.
        return auth.logical() == Auth.Logical.AND
                ? Arrays.stream(auth.value()).allMatch(has::contains)
                : Arrays.stream(auth.value()).anyMatch(has::contains);
    }
}
