/*
 * Produces captcha text by handing both the length and the choice of characters to Nutz's
 * R.captchaChar.
 */
package tech.evronor.nif.web.captcha;

import org.nutz.lang.random.R;

/**
 * 默认验证码生成器：随机字母与数字（去掉易混淆字符）
 */
public class DefaultCaptchaGener implements CaptchaGener {

    @Override
    public String gen(int length) {
        return R.captchaChar(length);
    }

}
