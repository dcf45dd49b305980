/*
 * Binds the nif.auth configuration tree: URL patterns exempt from authentication, the query-token
 * switch, cookie settings, JWT key and lifetime options, and the password iteration count. The
 * Algorithm and Curve enums wrap Nimbus JOSE constants, so property values bound by enum name
 * become the library types that the auto-configuration hands to key generation and JWT encoding.
 * Every field has a default, so an empty configuration still yields RS256 with a key file under
 * ~/.jwt/rsa and a 30-minute term.
 */
package tech.evronor.nif.starter.auth;

import com.nimbusds.jose.JWSAlgorithm;

import java.util.List;
import java.util.concurrent.TimeUnit;

import lombok.Data;
import lombok.Getter;

import org.nutz.lang.Lang;
import org.springframework.boot.context.properties.ConfigurationProperties;

import tech.evronor.nif.auth.service.CookieSettings;

@Data
@ConfigurationProperties("nif.auth")
public class AuthAutoConfigurationProperties {
  /** 哪些链接需要排除 Auth 校验 */
  List<String> withoutAuthenticationUrlRegulars = Lang.list();

  /** 是否 允许从查询字符串中获取 token */
  boolean allowQueryToken = false;

  /**
   * Nested objects are created up front, so getJwt(), getCookieSettings() and getPassword() are
   * non-null even when no keys under them are configured.
   */
  Jwt jwt = new Jwt();
  CookieSettings cookieSettings = CookieSettings.builder().build();

  Password password = new Password();

  public enum Algorithm {
    // HMAC
    HS256(JWSAlgorithm.HS256),
    HS384(JWSAlgorithm.HS384),
    HS512(JWSAlgorithm.HS512),

    // RSA (RSASSA-PKCS1-v1_5 & RSASSA-PSS)
    RS256(JWSAlgorithm.RS256),
    RS384(JWSAlgorithm.RS384),
    RS512(JWSAlgorithm.RS512),
    PS256(JWSAlgorithm.PS256),
    PS384(JWSAlgorithm.PS384),
    PS512(JWSAlgorithm.PS512),

    // EC (ECDSA)
    ES256(JWSAlgorithm.ES256),
    ES256K(JWSAlgorithm.ES256K),
    ES384(JWSAlgorithm.ES384),
    ES512(JWSAlgorithm.ES512),

    // EdDSA
    EDDSA(JWSAlgorithm.EdDSA),
    ED25519(JWSAlgorithm.Ed25519),
    ED448(JWSAlgorithm.Ed448);

    @Getter JWSAlgorithm jwsAlgorithm;

    Algorithm(JWSAlgorithm jwsAlgorithm) {
      this.jwsAlgorithm = jwsAlgorithm;
    }
  }

  public enum Curve {
    P_256(com.nimbusds.jose.jwk.Curve.P_256),
    SECP256K1(com.nimbusds.jose.jwk.Curve.SECP256K1),
    P_384(com.nimbusds.jose.jwk.Curve.P_384),
    P_521(com.nimbusds.jose.jwk.Curve.P_521),
    ED25519(com.nimbusds.jose.jwk.Curve.Ed25519),
    ED448(com.nimbusds.jose.jwk.Curve.Ed448),
    X25519(com.nimbusds.jose.jwk.Curve.X25519),
    X448(com.nimbusds.jose.jwk.Curve.X448);
    /**
     * The wrapped curve is passed to key generation alongside the algorithm and keyLength.
     */
    @Getter com.nimbusds.jose.jwk.Curve origin;

    Curve(com.nimbusds.jose.jwk.Curve origin) {
      this.origin = origin;
    }
  }

  @Data
  public static class Jwt {
    /** 关于jwt的定期更新周期 */
    long term = 30;

    TimeUnit unit = TimeUnit.MINUTES;

    /** jwt的签发者，即本项目标识 */
    String issuer = "";

    /** 算法，默认 RS256 */
    Algorithm algorithm = Algorithm.RS256;

    /** keyID */
    String keyID = "_riemann_generated_rsa_key_id";

    /**
     * FILE reads or creates keyStorePath; STRING parses info instead, and info is not read for
     * FILE.
     */
    Type type = Type.FILE;
    String info;
    /** jwk 存放位置 */
    String keyStorePath = "~/.jwt/rsa";

    Curve curve = Curve.ED25519;

    /**
     * keyLength only reaches key generation, so changing it has no effect once a file exists at
     * keyStorePath.
     */
    int keyLength = 4096;

    /** 验签时允许的客户端与服务端之间的时间偏差(秒)，默认 60 秒 */
    long clockSkewSeconds = 60;

    public enum Type {
      FILE,
      STRING
    }
  }

  @Data
  public static class Password {
    /**
     * One count serves both hashing and matching passwords; it is narrowed to int by the
     * auto-configuration.
     */
    long iterations = 100_000;
  }
}
