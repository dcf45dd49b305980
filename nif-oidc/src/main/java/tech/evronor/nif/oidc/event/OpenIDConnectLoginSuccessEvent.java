/*
 * Spring application event that carries the AuthUser who logged in. The user is also the event
 * source, so a null user fails in the ApplicationEvent constructor with IllegalArgumentException.
 */
package tech.evronor.nif.oidc.event;

import org.springframework.context.ApplicationEvent;

import tech.evronor.nif.auth.service.AuthUser;

/**
 * 登录成功事件
 */
public class OpenIDConnectLoginSuccessEvent extends ApplicationEvent {
    private static final long serialVersionUID = 1L;

    private AuthUser user;

    public OpenIDConnectLoginSuccessEvent(AuthUser user) {
        super(user);
        this.user = user;
    }

    public AuthUser getAuthUser() {
        return user;
    }
}
