package tech.evronor.nif.starter.e2e.platform.oidc;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.nutz.lang.util.NutMap;
import org.springframework.boot.autoconfigure.SpringBootApplication;
import org.springframework.context.annotation.Bean;
import org.springframework.context.event.EventListener;
import org.springframework.http.ResponseEntity;
import org.springframework.web.bind.annotation.ExceptionHandler;
import org.springframework.web.bind.annotation.RestControllerAdvice;

import tech.evronor.nif.auth.AuthenticationException;
import tech.evronor.nif.oidc.event.OpenIDConnectLoginSuccessEvent;
import tech.evronor.nif.oidc.service.UserInfoEnhancer;

/**
 * The host application of the OIDC end-to-end tests (config in e2e-oidc.yml): the users come from the identity
 * provider through the starter; the application only enhances them, listens for logins and maps errors.
 */
@SpringBootApplication
public class OidcApp {

    /** users of the login-success events */
    public static final List<String> LOGINS = new CopyOnWriteArrayList<>();

    @EventListener
    void onLogin(OpenIDConnectLoginSuccessEvent event) {
        LOGINS.add(event.getAuthUser().getUserName());
    }

    @Bean
    UserInfoEnhancer userInfoEnhancer() {
        return user -> {
            NutMap ext = user.getExtInfo() == null ? new NutMap() : user.getExtInfo();
            user.setExtInfo(ext.setv("enhancedBy", "e2e"));
            return user;
        };
    }

    @RestControllerAdvice
    public static class Errors {

        @ExceptionHandler(AuthenticationException.class)
        ResponseEntity<String> unauthenticated(AuthenticationException e) {
            return ResponseEntity.status(401).body(e.getMessage());
        }

        @ExceptionHandler(Exception.class)
        ResponseEntity<String> failed(Exception e) {
            return ResponseEntity.status(500).body(String.valueOf(e.getMessage()));
        }
    }
}
