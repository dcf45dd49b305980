/*
 * Binds the nif.web.sign settings: signing stays off until enabled is set, and the default expiry
 * is 300 seconds.
 */
package tech.evronor.nif.starter.security.sign;

import lombok.Data;

import org.springframework.boot.context.properties.ConfigurationProperties;

@Data
@ConfigurationProperties("nif.web.sign")
public class SignConfigurationProperties {
    /** 是否启用接口签名校验（默认关闭） */
    boolean enabled = false;

    /** 默认过期秒数（默认 300 秒 = 5 分钟） */
    long defaultExpireSeconds = 300;
}
