/*
 * Exposes /api endpoints that each exercise one framework feature: a plain greeting, login against
 * a single local user, endpoints guarded by Auth, a rate-limited call, a signature-checked echo,
 * validated contact input and a deliberate failure. Login mints the tokens and registers the user
 * that the guarded endpoints later read back through AuthService. Failures are thrown as
 * exceptions that ExampleExceptionAdvice maps to responses or alerts.
 */
package tech.evronor.nif.example;

import io.swagger.v3.oas.annotations.Operation;
import io.swagger.v3.oas.annotations.tags.Tag;

import java.util.List;
import java.util.Map;

import org.springframework.validation.annotation.Validated;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RestController;

import tech.evronor.nif.apm.APM;
import tech.evronor.nif.auth.AuthenticationException;
import tech.evronor.nif.auth.aop.Auth;
import tech.evronor.nif.auth.encode.PasswordMatcher;
import tech.evronor.nif.auth.service.AuthService;
import tech.evronor.nif.auth.service.AuthUser;
import tech.evronor.nif.web.desensitize.Desensitize;
import tech.evronor.nif.web.desensitize.DesensitizeType;
import tech.evronor.nif.web.jsr380.constraints.Mobile;
import tech.evronor.nif.web.jsr380.group.Insert;
import tech.evronor.nif.web.ratelimit.LimitType;
import tech.evronor.nif.web.ratelimit.RateLimit;
import tech.evronor.nif.web.sign.SignVerify;

@APM
@RestController
@RequestMapping("/api")
@Tag(name = "example", description = "示例接口")
public class ExampleController {

    /**
     * 联系人：手机号必填且合法（Insert 组），输出时脱敏
     */
    public record Contact(String name, @Mobile(required = true, groups = Insert.class)
                          @Desensitize(type = DesensitizeType.MOBILE) String mobile) {
    }

    private final AuthService authService;
    private final PasswordMatcher passwordMatcher;
    /**
     * 唯一的本地用户 alice / alice-pass，口令以 PBKDF2 存放
     */
    private final String alicePassword;

    public ExampleController(AuthService authService, PasswordMatcher passwordMatcher) {
        this.authService = authService;
        this.passwordMatcher = passwordMatcher;
        // Hashed once at construction, so each login only runs the matcher against this stored
        // value.
        this.alicePassword = passwordMatcher.encode("alice-pass");
    }

    @GetMapping("/hello")
    @Operation(summary = "问候")
    public Map<String, String> hello(@RequestParam(defaultValue = "world") String name) {
        // Without a name parameter the reply is {"hello": "world"}.
        return Map.of("hello", name);
    }

    @PostMapping("/login")
    @Operation(summary = "登录")
    public AuthUser login(@RequestParam String username, @RequestParam String password) {
        // The username test runs first, so other names never reach the matcher; both failures give
        // the same message, and ExampleExceptionAdvice turns the exception into a 401.
        if (!"alice".equals(username) || !passwordMatcher.match(password, alicePassword)) {
            throw new AuthenticationException("用户名或密码错误");
        }
        // The user gets role admin, which /admin requires, and permission user:read; the token and
        // refresh token are minted for the username before the builder finishes.
        return authService.login(AuthUser.builder()
                .userName(username)
                .roles(List.of("admin"))
                .permissions(List.of("user:read"))
                .token(authService.token(username))
                .refreshToken(authService.refreshToken(username))
                .build());
    }

    @Auth
    @GetMapping("/me")
    @Operation(summary = "当前用户")
    public AuthUser me() {
        // Auth with no values passes TokenAuthInterceptor's role check outright, so any logged-in
        // caller gets here while anonymous callers are rejected first.
        return authService.user();
    }

    @Auth(value = "admin", type = Auth.AuthType.ROLE)
    @GetMapping("/admin")
    @Operation(summary = "管理员")
    public Map<String, String> admin() {
        // TokenAuthInterceptor lets the call in only when the current user's roles contain admin,
        // as they do after the login above.
        return Map.of("admin", authService.userName());
    }

    @RateLimit(permitsPerMinute = 5, limitType = LimitType.IP)
    @GetMapping("/limited")
    @Operation(summary = "限流")
    public Map<String, String> limited() {
        return Map.of("limited", "ok");
    }

    @SignVerify
    @PostMapping("/signed")
    @Operation(summary = "验签")
    public Map<String, Object> signed(@RequestBody Map<String, Object> body) {
        // The body is returned as received; the handler itself does no verification.
        return body;
    }

    @PostMapping("/contacts")
    @Operation(summary = "新增联系人")
    public Contact contact(@Validated(Insert.class) @RequestBody Contact contact) {
        return contact;
    }

    @GetMapping("/fail")
    @Operation(summary = "异常告警")
    public Map<String, String> fail() {
        // Not an ErrorResponse, so ExampleExceptionAdvice publishes an ExceptionEvent before
        // rethrowing it to Spring.
        throw new IllegalStateException("示例异常");
    }
}
