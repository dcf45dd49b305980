/*
 * Boots a Spring Boot application and declares the beans the framework expects the host to supply:
 * a local user store, a Druid connection pool bound from configuration, a nutz Dao on that pool,
 * an appId-to-secret lookup for signature checks, an exception alert listener and a RestTemplate.
 * Auto-configuration supplies everything else.
 */
package tech.evronor.nif.example;

import com.alibaba.druid.pool.DruidDataSource;

import javax.sql.DataSource;

import org.nutz.dao.Dao;
import org.nutz.dao.impl.NutDao;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.boot.SpringApplication;
import org.springframework.boot.autoconfigure.SpringBootApplication;
import org.springframework.boot.context.properties.ConfigurationProperties;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Profile;
import org.springframework.web.client.RestTemplate;

import tech.evronor.nif.auth.jwt.JWTDecoder;
import tech.evronor.nif.auth.service.UserDetailService;
import tech.evronor.nif.auth.service.impl.InMemoryUserDetailService;
import tech.evronor.nif.starter.exception.event.WechatWorkRobotExceptionEventListener;
import tech.evronor.nif.web.sign.AppSecretProvider;

/**
 * 示例应用：只提供框架向宿主应用要的 Bean，其余由 nif-starter 自动装配
 */
@SpringBootApplication
public class ExampleApplication {

    public static void main(String[] args) {
        SpringApplication.run(ExampleApplication.class, args);
    }

    /**
     * 本地登录的用户存放处；oidc profile 下由框架的 IAM 用户服务提供
     */
    @Bean
    @Profile("!oidc")
    UserDetailService userDetailService(JWTDecoder jwtDecoder) {
        // Registered only while the oidc profile is inactive, so this local store and the IAM user
        // service are not both present; the JWT decoder comes from the context.
        return new InMemoryUserDetailService(jwtDecoder);
    }

    /**
     * Druid 连接池（spring.datasource.druid.*）
     */
    @Bean
    @ConfigurationProperties("spring.datasource.druid")
    DruidDataSource dataSource() {
        // Returned unconfigured: Spring binds every spring.datasource.druid.* property onto it
        // after creation, so URL, credentials and pool sizes live in configuration.
        return new DruidDataSource();
    }

    /**
     * 审计日志写入的 nutz Dao
     */
    @Bean
    Dao dao(DataSource dataSource) {
        // Injected with the context's DataSource, which is the Druid pool above when that is the
        // only one.
        return new NutDao(dataSource);
    }

    /**
     * 验签密钥：appId -> secret，未知 appId 返回 null
     */
    @Bean
    AppSecretProvider appSecretProvider(@Value("${example.sign.app-id}") String appId,
                                        @Value("${example.sign.secret}") String secret) {
        // appId.equals(id) handles a null incoming id, so a null or unknown id yields null and
        // only the configured id yields the secret; both placeholders lack defaults, so startup
        // fails if either property is missing.
        return id -> appId.equals(id) ? secret : null;
    }

    /**
     * 异常告警发往企业微信机器人 webhook
     */
    @Bean
    WechatWorkRobotExceptionEventListener wechatWorkRobotExceptionEventListener(
            @Value("${example.wechat-work.webhook:}") String webhook) {
        // The empty default lets the application start without the webhook property.
        return WechatWorkRobotExceptionEventListener.builder().webhook(webhook).build();
    }

    /**
     * 链路健康检测所用的 RestTemplate
     */
    @Bean
    RestTemplate restTemplate() {
        return new RestTemplate();
    }
}
