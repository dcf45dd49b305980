/*
 * Supplies the beans the starter expects an application to provide, and the endpoints the web
 * tests call. The HMAC secret and the SM2 key pair are looked up by app id; each provider answers
 * for one id and returns null for any other. Several handlers exist only to be reached under
 * differently configured paths or to carry one annotation (rate limit, signature, XSS ignore), so
 * the tests can compare annotated and plain behaviour. The constants are package-private so tests
 * in this package can build matching signatures.
 */
package tech.evronor.nif.starter.e2e.web;

import jakarta.validation.constraints.NotBlank;

import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.spec.ECGenParameterSpec;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;
import lombok.RequiredArgsConstructor;

import org.bouncycastle.jce.provider.BouncyCastleProvider;
import org.springframework.boot.autoconfigure.SpringBootApplication;
import org.springframework.context.annotation.Bean;
import org.springframework.stereotype.Controller;
import org.springframework.validation.annotation.Validated;
import org.springframework.web.bind.annotation.CookieValue;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.ModelAttribute;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RestController;

import tech.evronor.nif.auth.jwt.JWTDecoder;
import tech.evronor.nif.auth.service.UserDetailService;
import tech.evronor.nif.auth.service.impl.InMemoryUserDetailService;
import tech.evronor.nif.web.captcha.CaptchaView;
import tech.evronor.nif.web.captcha.CodeCache;
import tech.evronor.nif.web.desensitize.Desensitize;
import tech.evronor.nif.web.desensitize.DesensitizeType;
import tech.evronor.nif.web.jsr380.constraints.Mobile;
import tech.evronor.nif.web.jsr380.group.Insert;
import tech.evronor.nif.web.jsr380.group.Update;
import tech.evronor.nif.web.ratelimit.LimitType;
import tech.evronor.nif.web.ratelimit.RateLimit;
import tech.evronor.nif.web.ratelimit.RateLimitAlgorithm;
import tech.evronor.nif.web.response.Result;
import tech.evronor.nif.web.sign.AppKeyProvider;
import tech.evronor.nif.web.sign.AppSecretProvider;
import tech.evronor.nif.web.sign.SignAlgorithm;
import tech.evronor.nif.web.sign.SignVerify;
import tech.evronor.nif.web.xss.XssIgnore;

/**
 * The web end-to-end tests' application: only what an application supplies (users, sign secrets and keys,
 * controllers); every framework bean comes from the starter's auto-configurations.
 */
@SpringBootApplication
public class WebE2eApplication {

    /**
     * Id and secret of the HMAC application; the tests sign with exactly these values.
     */
    static final String APP_ID = "app1";
    static final String SECRET = "secret-1";
    /**
     * Id under which AppKeyProvider returns the SM2 key pair.
     */
    static final String SM2_APP = "sm2app";

    @Bean
    UserDetailService userDetailService(JWTDecoder jwtDecoder) {
        // Users are kept in memory; the JWT decoder comes from the starter's own beans.
        return new InMemoryUserDetailService(jwtDecoder);
    }

    @Bean
    AppSecretProvider appSecretProvider() {
        // Any id other than APP_ID gets null, i.e. no secret.
        return id -> APP_ID.equals(id) ? SECRET : null;
    }

    @Bean
    AppKeyProvider appKeyProvider() throws Exception {
        // The BouncyCastle provider is passed to this call only instead of being registered
        // globally, and supplies the sm2p256v1 curve.
        KeyPairGenerator generator = KeyPairGenerator.getInstance("EC", new BouncyCastleProvider());
        generator.initialize(new ECGenParameterSpec("sm2p256v1"));
        // A new key pair is generated every time the context starts; the lambda below holds it for
        // that context's lifetime.
        KeyPair pair = generator.generateKeyPair();
        AppKeyProvider.AppKey key = new AppKeyProvider.AppKey(pair.getPublic(), pair.getPrivate());
        return id -> SM2_APP.equals(id) ? key : null;
    }

    /**
     * Both constraints belong to the Insert group only, so validation with the Update group checks
     * neither; phone is masked when written as JSON.
     */
    @Data
    @NoArgsConstructor
    @AllArgsConstructor
    public static class Person {
        @NotBlank(groups = Insert.class)
        private String name;
        @Mobile(groups = Insert.class)
        private String mobile;
        @Desensitize(type = DesensitizeType.MOBILE)
        private String phone;
    }

    @Controller
    public static class CaptchaController {
        @GetMapping("/w/captcha")
        String captcha() {
            return "captchaView";
        }
    }

    @RestController
    @RequestMapping("/w")
    @RequiredArgsConstructor
    public static class WebController {

        private final CodeCache codeCache;

        @PostMapping("/captcha")
        boolean check(@CookieValue(CaptchaView.COOKIE_NAME) String key, @RequestParam String code) {
            // True only for the first matching code under the cookie's key; later calls with it
            // answer false.
            return codeCache.consume(key, code);
        }

        @GetMapping("/person")
        Person person() {
            // Mobile is left null; only phone carries the number so the masking can be observed.
            return new Person("Li", null, "13812345678");
        }

        @PostMapping("/insert")
        Person insert(@Validated(Insert.class) @RequestBody Person person) {
            return person;
        }

        @PostMapping("/update")
        Person update(@Validated(Update.class) @RequestBody Person person) {
            return person;
        }

        @RateLimit(limitType = LimitType.API, permitsPerMinute = 5)
        @GetMapping("/limit/bucket")
        String bucket() {
            return "ok";
        }

        @RateLimit(limitType = LimitType.API, permitsPerMinute = 3, algorithm = RateLimitAlgorithm.SLIDING_WINDOW)
        @GetMapping("/limit/sliding")
        String sliding() {
            return "ok";
        }

        /**
         * One handler under four paths so configuration can treat them differently: a rate-limit
         * rule, an SQL-check exemption, a wrapper ignore pattern, and an unrestricted path.
         */
        @GetMapping({"/rule/a", "/sqlfree/echo", "/plain/echo", "/echo"})
        String echo(@RequestParam String q) {
            return q;
        }

        @PostMapping({"/echo", "/sqlfree/echo"})
        Person echo(@RequestBody Person person) {
            return person;
        }

        /**
         * The tests reach this with HMAC-SHA256 headers from SignClientHelper; without valid
         * headers the method is not entered.
         */
        @SignVerify
        @GetMapping("/sign")
        String sign(@RequestParam String amount) {
            return "paid " + amount;
        }

        @SignVerify
        @PostMapping("/sign")
        Person sign(@RequestBody Person person) {
            return person;
        }

        /**
         * Verified with the SM2 public key of the app named in X-App-Id.
         */
        @SignVerify(algorithm = SignAlgorithm.SM2)
        @GetMapping("/sign/sm2")
        String sm2(@RequestParam String amount) {
            return "paid " + amount;
        }

        /**
         * Binds query parameters into Person, so XSS handling of form input can be tested
         * alongside JSON bodies.
         */
        @GetMapping("/form")
        Person form(@ModelAttribute Person person) {
            return person;
        }

        @XssIgnore
        @PostMapping("/raw")
        Person raw(@RequestBody Person person) {
            return person;
        }

        @GetMapping("/result")
        Result<String> result() {
            // Already a Result, which the wrapper test expects to be written as is: code 1,
            // message "no".
            return Result.fail("no");
        }

        @GetMapping("/person/plain")
        Person plain() {
            return person();
        }
    }
}
