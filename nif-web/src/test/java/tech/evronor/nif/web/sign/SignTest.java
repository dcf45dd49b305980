/*
 * Covers the signing stack in three parts. The symmetric generators (HMAC and HMAC-SM3) are
 * checked on their own. The RSA and SM2 generators are verified through SignVerifier with an
 * AppKeyProvider. SignVerifyAspect is applied to a controller method through an AspectJ proxy. The
 * aspect test builds headers with SignClientHelper and binds a mock request to
 * RequestContextHolder before each proxied call. It checks nonce replay, tampering with the body
 * and an expired timestamp, and the thread-bound request binding is cleared after every test.
 */
package tech.evronor.nif.web.sign;

import static org.assertj.core.api.Assertions.assertThat;
import static org.assertj.core.api.Assertions.assertThatThrownBy;

import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.spec.ECGenParameterSpec;
import java.util.List;
import java.util.Map;

import lombok.AllArgsConstructor;
import lombok.Data;

import org.bouncycastle.jce.provider.BouncyCastleProvider;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.springframework.aop.aspectj.annotation.AspectJProxyFactory;
import org.springframework.mock.web.MockHttpServletRequest;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.context.request.RequestContextHolder;
import org.springframework.web.context.request.ServletRequestAttributes;

class SignTest {

    /**
     * Two-entry parameter map shared by the symmetric and asymmetric tests.
     */
    private static final Map<String, String> PARAMS = Map.of("amount", "100", "orderId", "A1");

    @AfterEach
    void clear() {
        RequestContextHolder.resetRequestAttributes();
    }

    @Test
    void symmetricGeneratorsSignAndVerify() {
        for (SignGenerator generator : List.of(new HmacSignGenerator(), new Sm3SignGenerator())) {
            String sign = generator.generate(PARAMS, "secret", "1700000000", "/api/pay", "n1");
            // Both generators yield 64 characters, matching a 32-byte digest written in hex.
            assertThat(sign).hasSize(64);
            assertThat(generator.verify(PARAMS, sign, "secret", "1700000000", "/api/pay", "n1")).isTrue();
            // Changing the parameters here, or the secret on the next line, must make the same
            // sign fail.
            assertThat(generator.verify(Map.of("amount", "999"), sign, "secret", "1700000000", "/api/pay", "n1")).isFalse();
            assertThat(generator.verify(PARAMS, sign, "other", "1700000000", "/api/pay", "n1")).isFalse();
        }
        // With the same input and secret the two MACs differ, so the two generators cannot stand
        // in for each other.
        assertThat(new Sm3SignGenerator().generate(PARAMS, "secret"))
                .isNotEqualTo(new HmacSignGenerator().generate(PARAMS, "secret"));
    }

    @Test
    void asymmetricGeneratorsSignAndVerifyThroughSignVerifier() throws Exception {
        KeyPairGenerator rsaGen = KeyPairGenerator.getInstance("RSA");
        rsaGen.initialize(2048);
        KeyPairGenerator sm2Gen = KeyPairGenerator.getInstance("EC", new BouncyCastleProvider());
        // sm2p256v1 is Bouncy Castle's name for the SM2 curve, which is why that provider creates
        // this generator.
        sm2Gen.initialize(new ECGenParameterSpec("sm2p256v1"));
        Map<SignGenerator, KeyPair> generators = Map.of(
                new RsaSignGenerator(), rsaGen.generateKeyPair(),
                new Sm2SignGenerator(), sm2Gen.generateKeyPair());

        for (Map.Entry<SignGenerator, KeyPair> e : generators.entrySet()) {
            SignGenerator generator = e.getKey();
            KeyPair keys = e.getValue();
            // The secret lookup returns null for every app, so verification must go through the
            // key lookup, which knows only app1.
            SignVerifier verifier = new SignVerifier(List.of(generator), appId -> null,
                    appId -> "app1".equals(appId) ? new AppKeyProvider.AppKey(keys.getPublic(), keys.getPrivate()) : null);
            // The generator builds the content string itself, so the signed text matches what the
            // verifier rebuilds from the same fields.
            String content = generator.buildSignContent(PARAMS, "1700000000", "/api/pay", "n1");
            String sign = generator.sign(content, keys.getPrivate());

            assertThat(verifier.verify(PARAMS, sign, "app1", generator.getAlgorithm(), "1700000000", "/api/pay", "n1")).isTrue();
            // A timestamp one second off changes the content and fails; an unknown app id has no
            // key and also yields false rather than an exception.
            assertThat(verifier.verify(PARAMS, sign, "app1", generator.getAlgorithm(), "1700000001", "/api/pay", "n1")).isFalse();
            assertThat(verifier.verify(PARAMS, sign, "unknown", generator.getAlgorithm(), "1700000000", "/api/pay", "n1")).isFalse();
        }
    }

    @Data
    @AllArgsConstructor
    static class Order {
        private String id;
        private Integer amount;
        private Customer customer;
    }

    @Data
    @AllArgsConstructor
    static class Customer {
        private String name;
        private String memo;
    }

    static class PayController {
        @SignVerify
        public String pay(@RequestBody Order order) {
            return "paid " + order.getId();
        }
    }

    private static String call(PayController proxy, Order order, Map<String, String> headers) {
        MockHttpServletRequest request = new MockHttpServletRequest("POST", "/api/pay");
        headers.forEach(request::addHeader);
        RequestContextHolder.setRequestAttributes(new ServletRequestAttributes(request));
        return proxy.pay(order);
    }

    @Test
    void aspectAcceptsClientHeadersAndRejectsBadSignExpiredTimestampAndReplay() {
        SignVerifier verifier = new SignVerifier(List.of(new HmacSignGenerator()), appId -> "app1".equals(appId) ? "s3cret" : null);
        AspectJProxyFactory factory = new AspectJProxyFactory(new PayController());
        // Class-based proxying is required because PayController implements no interface.
        factory.setProxyTargetClass(true);
        // The MemoryNonceCache given here lets the aspect refuse a nonce that has already been
        // accepted once.
        factory.addAspect(new SignVerifyAspect(verifier, true, new MemoryNonceCache()));
        PayController proxy = factory.getProxy();

        Order order = new Order("A1", 100, new Customer("Li", null));
        // customer.memo is null and absent from the map, so null fields are dropped, nested fields
        // get dotted names, and the Integer 100 becomes "100".
        assertThat(SignParamBuilder.fromPojo(order)).containsOnly(
                Map.entry("id", "A1"), Map.entry("amount", "100"), Map.entry("customer.name", "Li"));

        SignClientHelper client = new SignClientHelper("app1", "s3cret", SignAlgorithm.HMAC_SHA256);
        Map<String, String> headers = client.generateSignHeaders(order, "/api/pay");
        // The first call with freshly generated client headers passes verification and reaches the
        // method body.
        assertThat(call(proxy, order, headers)).isEqualTo("paid A1");
        // replayed nonce
        assertThatThrownBy(() -> call(proxy, order, headers)).isInstanceOf(SignVerifyException.class).hasMessageContaining("nonce");

        // body changed after signing
        Map<String, String> fresh = client.generateSignHeaders(order, "/api/pay");
        // Headers signed for amount 100 are sent with amount 999 and no customer; the nonce is
        // fresh, so only the changed parameters can cause the failure.
        assertThatThrownBy(() -> call(proxy, new Order("A1", 999, null), fresh))
                .isInstanceOf(SignVerifyException.class).hasMessageContaining("签名验证失败");

        // correctly signed but too old
        String old = String.valueOf(System.currentTimeMillis() / 1000 - 301);
        String sign = new HmacSignGenerator().generate(SignParamBuilder.fromPojo(order), "s3cret", old, "/api/pay", "n-old");
        // App id, sign, timestamp in seconds and nonce are sent under these header names.
        Map<String, String> expired = Map.of("X-App-Id", "app1", "X-Sign", sign, "X-Timestamp", old, "X-Nonce", "n-old");
        assertThatThrownBy(() -> call(proxy, order, expired)).isInstanceOf(SignVerifyException.class).hasMessageContaining("过期");
    }
}
