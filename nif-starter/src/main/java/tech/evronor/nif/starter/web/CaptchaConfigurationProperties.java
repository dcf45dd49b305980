package tech.evronor.nif.starter.web;

import lombok.Data;

import org.springframework.boot.context.properties.ConfigurationProperties;

@Data
@ConfigurationProperties("nif.captcha")
public class CaptchaConfigurationProperties {

    private boolean enabled = true;

    /**
     * The length of captcha code.
     */
    private int length = 4;

    /**
     * If true, no scripts can access Cookies.
     */
    private boolean httpOnly = true;


    /**
     * False lets the cookie travel over plain HTTP too.
     */
    private boolean secure = false;

    /**
     * "/" sends the cookie to every path of the site.
     */
    private String cookiePath = "/";

    /**
     * The number of captcha interference lines.
     */
    private int interferenceLines = 1023;

}
