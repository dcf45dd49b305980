/*
 * After checking state, sends the browser on to a front-end page with the authorization code and
 * state as query parameters, leaving the code exchange to the front end's call to POST login.
 */
package tech.evronor.nif.oidc.callback;

import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import java.io.IOException;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;

import lombok.RequiredArgsConstructor;

import org.nutz.lang.Lang;

@RequiredArgsConstructor
public class RedirectToFrontCallbackHandler implements CallbackHandler {

    private final String loginPage;

    /**
     * state 校验开关
     */
    private final boolean stateCheckEnabled;


    @Override
    public void handle(HttpServletRequest request, HttpServletResponse response) {
        if (!validateState(request, response, stateCheckEnabled)) {
            throw Lang.makeThrow("state 校验失败，疑似登录 CSRF 攻击");
        }
        try {
            // Picks "&" if loginPage already has a query and "?" otherwise: "/login" gives
            // "/login?code=…&state=…", and "/login?x=1" gives "/login?x=1&code=…". String.valueOf
            // turns a missing value into the text "null".
            response.sendRedirect(String.format("%s%scode=%s&state=%s", loginPage, loginPage.indexOf("?") >= 0 ? "&" : "?", URLEncoder.encode(String.valueOf(code(request, response)), StandardCharsets.UTF_8), URLEncoder.encode(String.valueOf(state(request, response)), StandardCharsets.UTF_8)));
        } catch (IOException e) {
            throw Lang.wrapThrow(e);
        }
    }
}
