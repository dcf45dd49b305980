/*
 * Serves a fresh captcha image on every render. It generates a code, stores it in the CodeCache
 * under a random key, sends that key back in a cookie, and streams the drawn code as a PNG. The
 * cookie is the only link between the image a browser shows and the stored code, so the cookie
 * attributes configured through the Lombok setters decide when the key comes back. The no-cache
 * headers make each fetch reach render, which yields a new code and a new key.
 */
package tech.evronor.nif.web.captcha;

import jakarta.servlet.http.Cookie;
import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import java.util.Map;

import javax.imageio.ImageIO;

import lombok.Setter;

import org.jspecify.annotations.NonNull;
import org.jspecify.annotations.Nullable;
import org.nutz.lang.random.R;
import org.springframework.web.servlet.View;

/**
 * 验证码视图
 * <p>
 * 每次渲染生成新的验证码，以随机 key 存入 {@link CodeCache}，key 通过名为 {@value #COOKIE_NAME} 的 cookie
 * 下发，并写出 PNG 图片。应用提交时从 cookie 取 key，用 {@link CodeCache#consume(String, String)} 校验。
 * </p>
 * <p>注册为名为 {@code captchaView} 的 bean 后，控制器返回视图名 {@code "captchaView"} 即可输出验证码。</p>
 */
@Setter
public class CaptchaView implements View {

    /**
     * 存放验证码 key 的 cookie 名
     */
    public static final String COOKIE_NAME = "captcha_key";

    private static final String CONTENT_TYPE = "image/png";

    private final CodeCache codeCache;

    private boolean httpOnly = true;

    private boolean secure = false;

    private String cookiePath = "/";

    /**
     * Default settings: four-character codes from DefaultCaptchaGener, drawn with 100 interference
     * lines; replaceable through the generated setter.
     */
    private ImageVerification imageVerification = new ImageVerification(4, new DefaultCaptchaGener(), 100);

    public CaptchaView(CodeCache codeCache) {
        this.codeCache = codeCache;
    }

    @Override
    public String getContentType() {
        return CONTENT_TYPE;
    }

    @Override
    public void render(@Nullable Map<String, ?> model,
                       @NonNull HttpServletRequest request,
                       @NonNull HttpServletResponse response) throws Exception {
        String code = imageVerification.gen();
        String key = R.UU32();
        // Only the key goes to the client as text; the code itself reaches the client only as
        // pixels in the image.
        codeCache.set(key, code);

        Cookie cookie = new Cookie(COOKIE_NAME, key);
        cookie.setHttpOnly(httpOnly);
        cookie.setSecure(secure);
        cookie.setPath(cookiePath);
        response.addCookie(cookie);

        response.setContentType(CONTENT_TYPE);
        response.setHeader("Cache-Control", "no-store, no-cache");
        response.setHeader("Pragma", "no-cache");
        response.setDateHeader("Expires", 0);
        // The cookie and headers are set before the first byte is written, since a committed
        // servlet response ignores later header and cookie changes.
        ImageIO.write(imageVerification.draw(code), "png", response.getOutputStream());
        response.getOutputStream().flush();
    }
}
