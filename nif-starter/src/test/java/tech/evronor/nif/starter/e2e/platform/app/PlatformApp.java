/*
 * Supplies the beans the starter's auto-configurations expect from the application, plus the
 * endpoints the platform end-to-end tests call. The beans are user details, a primary Druid pool
 * over in-memory H2 beside a plain data source, a Nutz Dao, a RestTemplate, a sized HTTP
 * connection pool and the webhook alert listener. APM events are gathered into a static list that
 * tests read and clear. Api issues tokens for three fixed users through AuthService. Errors turns
 * exceptions into status codes and publishes an ExceptionEvent for all other exceptions, which the
 * webhook listener receives.
 */
package tech.evronor.nif.starter.e2e.platform.app;

import com.alibaba.druid.pool.DruidDataSource;

import io.swagger.v3.oas.annotations.Operation;
import io.swagger.v3.oas.annotations.tags.Tag;

import java.io.IOException;
import java.time.Instant;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.LocalTime;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.sql.DataSource;

import org.apache.hc.client5.http.impl.io.PoolingHttpClientConnectionManager;
import org.nutz.dao.Dao;
import org.nutz.dao.impl.NutDao;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.boot.autoconfigure.SpringBootApplication;
import org.springframework.context.ApplicationEventPublisher;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Primary;
import org.springframework.context.event.EventListener;
import org.springframework.http.ResponseEntity;
import org.springframework.jdbc.datasource.SimpleDriverDataSource;
import org.springframework.web.bind.annotation.ExceptionHandler;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RestController;
import org.springframework.web.bind.annotation.RestControllerAdvice;
import org.springframework.web.client.RestTemplate;
import org.springframework.web.multipart.MultipartFile;

import tech.evronor.nif.apm.APM;
import tech.evronor.nif.apm.event.APMEvent;
import tech.evronor.nif.auth.AuthenticationException;
import tech.evronor.nif.auth.AuthorizationException;
import tech.evronor.nif.auth.aop.Auth;
import tech.evronor.nif.auth.jwt.JWTDecoder;
import tech.evronor.nif.auth.service.AuthService;
import tech.evronor.nif.auth.service.AuthUser;
import tech.evronor.nif.auth.service.UserDetailService;
import tech.evronor.nif.auth.service.impl.InMemoryUserDetailService;
import tech.evronor.nif.starter.exception.event.ExceptionEvent;
import tech.evronor.nif.starter.exception.event.WechatWorkRobotExceptionEventListener;
import tech.evronor.nif.starter.file.FileSecurityValidator;
import tech.evronor.nif.starter.file.FileValidationException;

/**
 * The host application of the platform end-to-end tests: only the beans the framework asks its application for
 * (config in e2e-platform.yml); everything else comes from the starter's auto-configurations.
 */
@SpringBootApplication
public class PlatformApp {

    /** APM events this application heard */
    public static final List<APMEvent> APM_EVENTS = new CopyOnWriteArrayList<>();

    @Bean
    UserDetailService userDetailService(JWTDecoder jwtDecoder) {
        return new InMemoryUserDetailService(jwtDecoder);
    }

    /**
     * Primary, so injection points that need a single DataSource, such as the Dao, get this pool
     * rather than plainDataSource.
     */
    @Bean
    @Primary
    DruidDataSource dataSource() {
        DruidDataSource dataSource = new DruidDataSource();
        // DB_CLOSE_DELAY=-1 keeps the in-memory database alive while no connection is open, so
        // tables survive between pool connections.
        dataSource.setUrl("jdbc:h2:mem:e2e-platform;DB_CLOSE_DELAY=-1");
        dataSource.setUsername("sa");
        // These bounds are the 6 and 1 the metrics test expects for the pool.
        dataSource.setMaxActive(6);
        dataSource.setMinIdle(1);
        return dataSource;
    }

    /** a second, plain data source beside the Druid pool */
    @Bean
    SimpleDriverDataSource plainDataSource() {
        // A separate in-memory database, so the two data sources share no tables.
        return new SimpleDriverDataSource(new org.h2.Driver(), "jdbc:h2:mem:e2e-plain", "sa", "");
    }

    @Bean
    Dao dao(DataSource dataSource) {
        return new NutDao(dataSource);
    }

    @Bean
    RestTemplate restTemplate() {
        return new RestTemplate();
    }

    @Bean
    PoolingHttpClientConnectionManager connectionManager() {
        PoolingHttpClientConnectionManager manager = new PoolingHttpClientConnectionManager();
        // 9 total and 4 per route are the values httpClientPoolMetrics reads back.
        manager.setMaxTotal(9);
        manager.setDefaultMaxPerRoute(4);
        return manager;
    }

    @Bean
    WechatWorkRobotExceptionEventListener wechatWorkRobotExceptionEventListener(@Value("${platform.webhook}") String webhook) {
        // The URL comes from platform.webhook, which the test points at its webhook receiver.
        return WechatWorkRobotExceptionEventListener.builder().webhook(webhook).build();
    }

    @EventListener
    void onApm(APMEvent event) {
        // Called for each APMEvent published in the context. The list tolerates adds from request
        // threads while a test iterates it.
        APM_EVENTS.add(event);
    }

    public record TimeView(LocalDateTime dateTime, LocalDate date, LocalTime time, Instant instant) {
        /**
         * Fixed values, so the GET output is known in advance and the POST can compare with record
         * equals; the Instant is given in UTC.
         */
        public static final TimeView FIXED = new TimeView(LocalDateTime.of(2024, 2, 3, 4, 5, 6), LocalDate.of(2024, 2, 3),
                LocalTime.of(4, 5, 6), Instant.parse("2024-02-03T04:05:06Z"));
    }

    @RestController
    @RequestMapping("/platform")
    @Tag(name = "platform", description = "平台")
    public static class Api {

        /**
         * alice holds admin and user with read and write; bob holds user with read; carol holds
         * guest with no permissions. The role and permission tests rely on these sets.
         */
        private static final Map<String, AuthUser> USERS = Map.of(
                "alice", AuthUser.builder().userName("alice").roles(List.of("admin", "user")).permissions(List.of("user:read", "user:write")).build(),
                "bob", AuthUser.builder().userName("bob").roles(List.of("user")).permissions(List.of("user:read")).build(),
                "carol", AuthUser.builder().userName("carol").roles(List.of("guest")).permissions(List.of()).build());

        private final AuthService authService;
        private final FileSecurityValidator fileSecurityValidator;

        public Api(AuthService authService, FileSecurityValidator fileSecurityValidator) {
            this.authService = authService;
            this.fileSecurityValidator = fileSecurityValidator;
        }

        @PostMapping("/login")
        public AuthUser login(@RequestParam String username) {
            AuthUser known = USERS.get(username);
            // An unknown name raises AuthenticationException, which Errors turns into 401.
            if (known == null) {
                throw new AuthenticationException("unknown user");
            }
            // Copies the known roles and permissions, attaches a freshly issued access token and
            // refresh token, and returns what authService.login gives back. Tests read the token
            // from that body and the cookies from the response.
            return authService.login(AuthUser.builder().userName(username).roles(known.getRoles())
                    .permissions(known.getPermissions()).token(authService.token(username))
                    .refreshToken(authService.refreshToken(username)).build());
        }

        @PostMapping("/logout")
        public void logout() {
            authService.logout();
        }

        @Auth
        @GetMapping("/me")
        public AuthUser me() {
            return authService.user();
        }

        @GetMapping("/whoami")
        public AuthUser whoami() {
            // Same body as me, but without @Auth, so a request with no credentials still reaches
            // it.
            return authService.user();
        }

        @Auth(value = {"admin", "user"}, type = Auth.AuthType.ROLE)
        @GetMapping("/roles/all")
        public String rolesAll() {
            return "ok";
        }

        @Auth(value = {"auditor", "user"}, type = Auth.AuthType.ROLE, logical = Auth.Logical.OR)
        @GetMapping("/roles/any")
        public String rolesAny() {
            return "ok";
        }

        @Auth("user:write")
        @GetMapping("/permissions/write")
        public String write() {
            return "ok";
        }

        @Auth
        @GetMapping("/open/ping")
        public String ping() {
            return "pong";
        }

        @GetMapping("/ops/status")
        public String ops() {
            return "ops";
        }

        @APM
        @Operation(summary = "回显")
        @GetMapping("/apm/echo")
        public Map<String, String> echo(@RequestParam String name, @RequestParam(defaultValue = "false") boolean fail) {
            if (fail) {
                // The tests assert on this exact message, including the name.
                throw new IllegalStateException("apm boom " + name);
            }
            return Map.of("echo", name);
        }

        @GetMapping("/time")
        public TimeView time() {
            return TimeView.FIXED;
        }

        @PostMapping("/time")
        public boolean sameTime(@RequestBody TimeView view) {
            // Record equals compares all four components, so true means the JSON round trip
            // restored every value, the Instant included.
            return TimeView.FIXED.equals(view);
        }

        @PostMapping("/upload")
        public String upload(@RequestParam MultipartFile file) throws IOException {
            // A rejected file throws FileValidationException, which Errors answers with 400 and
            // the error code; an accepted file returns its original name.
            fileSecurityValidator.validate(file);
            return file.getOriginalFilename();
        }

        @GetMapping("/fail")
        public String fail() {
            // The webhook test looks for this message in the alert.
            throw new IllegalStateException("platform alert");
        }
    }

    /**
     * 401 / 403 for the auth exceptions, 400 for rejected uploads; any other exception is alerted (ExceptionEvent).
     */
    @RestControllerAdvice
    public static class Errors {

        private final ApplicationEventPublisher publisher;

        public Errors(ApplicationEventPublisher publisher) {
            this.publisher = publisher;
        }

        @ExceptionHandler(AuthenticationException.class)
        ResponseEntity<String> unauthenticated(AuthenticationException e) {
            return ResponseEntity.status(401).body(e.getMessage());
        }

        @ExceptionHandler(AuthorizationException.class)
        ResponseEntity<String> forbidden(AuthorizationException e) {
            return ResponseEntity.status(403).body(e.getMessage());
        }

        @ExceptionHandler(FileValidationException.class)
        ResponseEntity<String> rejected(FileValidationException e) {
            // The body is the error code alone, such as FILE_EXT_BLOCKED, which the upload tests
            // compare as the whole content.
            return ResponseEntity.status(400).body(e.getErrorCode());
        }

        /**
         * Catches every exception not matched by a more specific handler above.
         */
        @ExceptionHandler(Exception.class)
        ResponseEntity<String> alert(Exception e) {
            // The published event triggers the alert. String.valueOf turns a null message into the
            // text "null" instead of an empty body.
            publisher.publishEvent(ExceptionEvent.build(e));
            return ResponseEntity.status(500).body(String.valueOf(e.getMessage()));
        }
    }
}
