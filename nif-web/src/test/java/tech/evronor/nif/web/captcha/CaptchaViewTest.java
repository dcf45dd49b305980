/*
 * Renders a captcha through CaptchaView into a mock response, then checks three things: a readable
 * PNG, the key cookie's HttpOnly, Secure and path settings, and that the code stored in
 * MemoryCodeCache under the cookie value can be used only once.
 */
package tech.evronor.nif.web.captcha;

import static org.assertj.core.api.Assertions.assertThat;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.util.Map;

import javax.imageio.ImageIO;

import jakarta.servlet.http.Cookie;

import org.junit.jupiter.api.Test;
import org.springframework.mock.web.MockHttpServletRequest;
import org.springframework.mock.web.MockHttpServletResponse;

class CaptchaViewTest {

    @Test
    void rendersImageWithKeyCookieAndCodeIsConsumedOnce() throws Exception {
        MemoryCodeCache cache = new MemoryCodeCache();
        CaptchaView view = new CaptchaView(cache);
        view.setCookiePath("/app");
        view.setSecure(true);
        // Five characters are requested here, which the hasSize(5) check on the cached code
        // depends on.
        view.setImageVerification(new ImageVerification(5, new DefaultCaptchaGener(), 1023));

        MockHttpServletResponse response = new MockHttpServletResponse();
        view.render(Map.of(), new MockHttpServletRequest("GET", "/captcha"), response);

        assertThat(response.getContentType()).isEqualTo("image/png");
        BufferedImage image = ImageIO.read(new ByteArrayInputStream(response.getContentAsByteArray()));
        assertThat(image).isNotNull();
        assertThat(image.getHeight()).isPositive();

        // The cookie value is the cache key, and the test reads the stored code back through it.
        Cookie cookie = response.getCookie(CaptchaView.COOKIE_NAME);
        assertThat(cookie).isNotNull();
        assertThat(cookie.isHttpOnly()).isTrue();
        assertThat(cookie.getSecure()).isTrue();
        assertThat(cookie.getPath()).isEqualTo("/app");

        String code = cache.get(cookie.getValue());
        assertThat(code).hasSize(5);
        // A wrong guess must not use up the code, the right code then succeeds once, and repeating
        // the right code fails, so consumption is one-shot.
        assertThat(cache.consume(cookie.getValue(), code + "x")).isFalse();
        assertThat(cache.consume(cookie.getValue(), code)).isTrue();
        assertThat(cache.consume(cookie.getValue(), code)).isFalse();
    }
}
