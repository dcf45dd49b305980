package tech.evronor.nif.web.captcha;

/**
 * Length rules, such as how zero or negative lengths are handled, are left to each implementation.
 */
public interface CaptchaGener {

    /**
     * 生成指定长度的字符串
     * @param length 长度
     * @return 验证码
     */
     String gen(int length);

}
