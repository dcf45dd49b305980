/*
 * Registers the request-signing beans; every bean except the nonce cache needs
 * nif.web.sign.enabled=true. Every SignGenerator bean is collected as a List into SignVerifier,
 * along with whichever secret or key provider beans the application registered. These include the
 * four built-in generators unless each has been overridden by name. SignVerifyAspect takes the
 * verifier as a parameter, so Spring builds the verifier first, and the missing-provider check
 * stops startup before any aspect exists.
 */
package tech.evronor.nif.starter.security.sign;

import java.util.List;

import org.springframework.beans.factory.ObjectProvider;
import org.springframework.boot.autoconfigure.AutoConfiguration;
import org.springframework.boot.autoconfigure.condition.ConditionalOnMissingBean;
import org.springframework.boot.autoconfigure.condition.ConditionalOnProperty;
import org.springframework.boot.context.properties.EnableConfigurationProperties;
import org.springframework.context.annotation.Bean;

import tech.evronor.nif.web.sign.AppKeyProvider;
import tech.evronor.nif.web.sign.AppSecretProvider;
import tech.evronor.nif.web.sign.HmacSignGenerator;
import tech.evronor.nif.web.sign.MemoryNonceCache;
import tech.evronor.nif.web.sign.NonceCache;
import tech.evronor.nif.web.sign.RsaSignGenerator;
import tech.evronor.nif.web.sign.SignGenerator;
import tech.evronor.nif.web.sign.SignVerifier;
import tech.evronor.nif.web.sign.SignVerifyAspect;
import tech.evronor.nif.web.sign.Sm2SignGenerator;
import tech.evronor.nif.web.sign.Sm3SignGenerator;

@AutoConfiguration
@EnableConfigurationProperties(SignConfigurationProperties.class)
public class SignAutoConfiguration {

    /**
     * Each generator bean is skipped when a bean with the same name already exists. An application
     * can therefore replace one algorithm by declaring, for example, a bean named
     * hmacSignGenerator, and it still keeps the other three.
     */
    @Bean
    @ConditionalOnMissingBean(name = "hmacSignGenerator")
    @ConditionalOnProperty(prefix = "nif.web.sign", name = "enabled", havingValue = "true", matchIfMissing = false)
    SignGenerator hmacSignGenerator() {
        return new HmacSignGenerator();
    }

    @Bean
    @ConditionalOnMissingBean(name = "sm3SignGenerator")
    @ConditionalOnProperty(prefix = "nif.web.sign", name = "enabled", havingValue = "true", matchIfMissing = false)
    SignGenerator sm3SignGenerator() {
        return new Sm3SignGenerator();
    }

    @Bean
    @ConditionalOnMissingBean(name = "sm2SignGenerator")
    @ConditionalOnProperty(prefix = "nif.web.sign", name = "enabled", havingValue = "true", matchIfMissing = false)
    SignGenerator sm2SignGenerator() {
        return new Sm2SignGenerator();
    }

    @Bean
    @ConditionalOnMissingBean(name = "rsaSignGenerator")
    @ConditionalOnProperty(prefix = "nif.web.sign", name = "enabled", havingValue = "true", matchIfMissing = false)
    SignGenerator rsaSignGenerator() {
        return new RsaSignGenerator();
    }

    /**
     * This bean has no property condition, unlike the others, so a MemoryNonceCache is registered
     * even while signing is off, unless the application already defines a NonceCache bean of its
     * own.
     */
    @Bean
    @ConditionalOnMissingBean
    NonceCache memoryNonceCache() {
        return new MemoryNonceCache();
    }

    /**
     * Startup fails only when neither provider bean exists. Either one alone is enough, and the
     * absent one reaches SignVerifier as null.
     */
    @Bean
    @ConditionalOnProperty(prefix = "nif.web.sign", name = "enabled", havingValue = "true", matchIfMissing = false)
    SignVerifier signVerifier(List<SignGenerator> signGenerators,
                              ObjectProvider<AppSecretProvider> secretProviderRef,
                              ObjectProvider<AppKeyProvider> keyProviderRef) {
        // getIfAvailable yields null rather than failing when no such bean is registered, and the
        // check below relies on that.
        AppSecretProvider secretProvider = secretProviderRef.getIfAvailable();
        AppKeyProvider keyProvider = keyProviderRef.getIfAvailable();
        // 启动期 fail-fast：sign.enabled=true 后必须至少提供一个密钥来源
        if (secretProvider == null && keyProvider == null) {
            throw new IllegalStateException("nif.web.sign.enabled=true 但未提供任何密钥来源："
                    + "框架不内置密钥配置（无 default-secret / app-secrets / sm2.default-*-key），"
                    + "请注册 AppSecretProvider 或 AppKeyProvider Bean（至少其一）："
                    + "对称算法（HMAC_SHA256 / SM3）实现 AppSecretProvider#getSecret(appId)；"
                    + "非对称算法（SM2 / RSA）实现 AppKeyProvider#getKey(appId)。"
                    + "示例：@Bean AppSecretProvider appSecretProvider(AppSecretDao dao) { return appId -> dao.findSecret(appId); }"
                    + "（未注册的 appId 返回 null，验签直接失败，不做兜底放行）");
        }
        return new SignVerifier(signGenerators, secretProvider, keyProvider);
    }

    @Bean
    @ConditionalOnProperty(prefix = "nif.web.sign", name = "enabled", havingValue = "true", matchIfMissing = false)
    SignVerifyAspect signVerifyAspect(SignVerifier signVerifier,
                                      SignConfigurationProperties signConfig,
                                      NonceCache nonceCache) {
        // The aspect receives the enabled flag read from the bound properties, not from the bean
        // condition above.
        return new SignVerifyAspect(signVerifier, signConfig.isEnabled(), nonceCache);
    }

}
