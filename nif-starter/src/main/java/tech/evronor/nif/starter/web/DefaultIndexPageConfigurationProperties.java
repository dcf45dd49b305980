package tech.evronor.nif.starter.web;

import lombok.Data;

import org.springframework.boot.context.properties.ConfigurationProperties;

/**
 * 默认首页配置，配置前缀：nif.index
 */
@Data
@ConfigurationProperties("nif.index")
public class DefaultIndexPageConfigurationProperties {

    /**
     * 访问 / 时跳转的地址
     */
    private String url = "/index.html";

}
