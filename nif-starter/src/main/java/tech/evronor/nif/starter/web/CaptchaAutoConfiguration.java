/*
 * Sets up image captcha support: a code cache, in memory by default, is shared with a CaptchaView
 * whose cookie flags, code length and interference line count come from the nif.captcha
 * properties.
 */
package tech.evronor.nif.starter.web;

import org.springframework.boot.autoconfigure.AutoConfiguration;
import org.springframework.boot.autoconfigure.condition.ConditionalOnMissingBean;
import org.springframework.boot.autoconfigure.condition.ConditionalOnProperty;
import org.springframework.boot.context.properties.EnableConfigurationProperties;
import org.springframework.context.annotation.Bean;

import tech.evronor.nif.web.captcha.CaptchaView;
import tech.evronor.nif.web.captcha.CodeCache;
import tech.evronor.nif.web.captcha.DefaultCaptchaGener;
import tech.evronor.nif.web.captcha.ImageVerification;
import tech.evronor.nif.web.captcha.MemoryCodeCache;

/**
 * Enabled unless nif.captcha.enabled is set to a value other than true.
 */
@AutoConfiguration
@ConditionalOnProperty(prefix = "nif.captcha", name = "enabled", havingValue = "true",
        matchIfMissing = true)
@EnableConfigurationProperties(CaptchaConfigurationProperties.class)
public class CaptchaAutoConfiguration {

    /**
     * Any CodeCache the application defines replaces this in-memory one and becomes the cache the
     * view below receives.
     */
    @Bean
    @ConditionalOnMissingBean
    CodeCache codeCache() {
        return new MemoryCodeCache();
    }

    @Bean
    @ConditionalOnMissingBean
    CaptchaView captchaView(CodeCache codeCache, CaptchaConfigurationProperties props) {
        var view = new CaptchaView(codeCache);
        view.setHttpOnly(props.isHttpOnly());
        view.setSecure(props.isSecure());
        view.setCookiePath(props.getCookiePath());
        // Code length and interference line count are passed straight through; with the property
        // defaults that is 4 characters and 1023 lines.
        view.setImageVerification(new ImageVerification(props.getLength(),
                new DefaultCaptchaGener(), props.getInterferenceLines()));
        return view;
    }

}
