/*
 * Wires the authentication beans from the nif.auth properties. A single JWK is either parsed from
 * an inline string or loaded from a key-store file, which is generated on first start, and that
 * key feeds both the JWT encoder and the decoder. The encoder, the decoder and an
 * application-supplied UserDetailService are combined into a DefaultAuthService. The token
 * interceptor then uses that service together with the URL patterns exempt from authentication.
 * Beans marked ConditionalOnMissingBean step aside when the application defines its own.
 */
package tech.evronor.nif.starter.auth;

import com.nimbusds.jose.jwk.JWK;

import org.nutz.lang.Files;
import org.nutz.lang.Strings;
import org.nutz.log.Logs;
import org.springframework.boot.autoconfigure.AutoConfiguration;
import org.springframework.boot.autoconfigure.AutoConfigureAfter;
import org.springframework.boot.autoconfigure.condition.ConditionalOnBean;
import org.springframework.boot.autoconfigure.condition.ConditionalOnMissingBean;
import org.springframework.boot.context.properties.EnableConfigurationProperties;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.EnableAspectJAutoProxy;

import tech.evronor.nif.auth.aop.TokenAuthInterceptor;
import tech.evronor.nif.auth.encode.PasswordMatcher;
import tech.evronor.nif.auth.encode.PasswordUtils;
import tech.evronor.nif.auth.jwt.JWTDecoder;
import tech.evronor.nif.auth.jwt.JWTEncoder;
import tech.evronor.nif.auth.jwt.Jwks;
import tech.evronor.nif.auth.service.AuthService;
import tech.evronor.nif.auth.service.CookieSettings;
import tech.evronor.nif.auth.service.UserDetailService;
import tech.evronor.nif.auth.service.impl.DefaultAuthService;
import tech.evronor.nif.starter.oidc.OpenIDConnectAutoConfiguration;

@AutoConfiguration
@EnableConfigurationProperties(AuthAutoConfigurationProperties.class)
@AutoConfigureAfter(OpenIDConnectAutoConfiguration.class)
@EnableAspectJAutoProxy
public class AuthAutoConfiguration {

  /**
   * The interceptor is registered without conditions, but it needs an AuthService bean, and this
   * class only supplies one when a UserDetailService bean exists.
   */
  @Bean
  TokenAuthInterceptor tokenAuthInterceptor(
      AuthService authService, AuthAutoConfigurationProperties configurationProperties) {
    return new TokenAuthInterceptor(
        authService, configurationProperties.getWithoutAuthenticationUrlRegulars());
  }

  @Bean
  @ConditionalOnMissingBean
  PasswordMatcher passwordMatcher(AuthAutoConfigurationProperties config) {
    return new PasswordMatcher() {
      @Override
      public String encode(String raw) {
        // The iteration count is read from the properties on every call, so encode and match use
        // the same value; it is narrowed from long to int here.
        return PasswordUtils.encodeByPBKDF2(raw, (int) config.getPassword().getIterations());
      }

      @Override
      public boolean match(String raw, String encoded) {
        return PasswordUtils.match(raw, encoded, (int) config.getPassword().getIterations());
      }
    };
  }

  @Bean
  JWK jwk(AuthAutoConfigurationProperties config) {
    // STRING type skips the file system entirely: the key is parsed from the info property and
    // selected by keyID.
    if (config.getJwt().getType() == AuthAutoConfigurationProperties.Jwt.Type.STRING) {
      return Jwks.loadFromString(config.getJwt().getInfo(), config.getJwt().getKeyID());
    }
    // If nothing exists at keyStorePath, a key is generated there first from the configured
    // algorithm, key length and curve, so the load below reads the new file. A generation failure
    // is rethrown unchecked with the path, which fails bean creation and startup.
    if (Files.findFile(config.getJwt().getKeyStorePath()) == null) {
      try {
        Jwks.gen(
            config.getJwt().getKeyStorePath(),
            config.getJwt().getAlgorithm().getJwsAlgorithm(),
            config.getJwt().getKeyLength(),
            config.getJwt().getCurve().getOrigin(),
            config.getJwt().getKeyID());
      } catch (Exception e) {
        throw new RuntimeException(
            "Failed to generate JWK key store: " + config.getJwt().getKeyStorePath(), e);
      }
    }
    return Jwks.load(config.getJwt().getKeyStorePath(), config.getJwt().getKeyID());
  }

  @Bean
  @ConditionalOnMissingBean
  JWTEncoder jwtEncoder(AuthAutoConfigurationProperties config, JWK jwk) {
    // A blank issuer is not an error; it only logs a warning that tokens will lack the iss claim.
    if (Strings.isBlank(config.getJwt().getIssuer())) {
      Logs.get()
          .warnf(
              "nif.auth.jwt.issuer 未配置,签发的 token 将不带 iss 声明;"
                  + "多系统部署请显式配置各自不同的 issuer 防止 token 互通");
    }
    return JWTEncoder.builder()
        .algorithm(config.getJwt().getAlgorithm().getJwsAlgorithm())
        .unit(config.getJwt().getUnit())
        .term(config.getJwt().getTerm())
        .issuer(config.getJwt().getIssuer())
        .jwk(jwk)
        .keyId(config.getJwt().getKeyID())
        .build();
  }

  @Bean
  @ConditionalOnMissingBean
  JWTDecoder jwtDecoder(AuthAutoConfigurationProperties config, JWK jwk) {
    // The decoder reuses the same JWK and keyID as the encoder, so tokens signed here verify here,
    // allowing clockSkewSeconds of clock difference.
    return JWTDecoder.builder()
        .jwk(jwk)
        .keyId(config.getJwt().getKeyID())
        .clockSkewSeconds(config.getJwt().getClockSkewSeconds())
        .build();
  }

  @Bean
  @ConditionalOnBean(UserDetailService.class)
  @ConditionalOnMissingBean
  AuthService authService(
      UserDetailService userDetailService,
      JWTEncoder jwtEncoder,
      JWTDecoder jwtDecoder,
      AuthAutoConfigurationProperties config) {
    // The anonymous subclass makes cookieSettings come from the properties, and allowQueryToken is
    // passed straight through.
    return new DefaultAuthService(
        jwtEncoder, jwtDecoder, userDetailService, config.isAllowQueryToken()) {
      @Override
      public CookieSettings cookieSettings() {
        return config.getCookieSettings();
      }
    };
  }
}
