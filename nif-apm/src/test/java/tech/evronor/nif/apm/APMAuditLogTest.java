/*
 * Runs the APM audit path end to end without Spring. An APMInterceptor built from fixed suppliers
 * wraps a proxied DemoController and hands each event straight to an AuditLogAPMEventListener,
 * which writes rows through NutDao into an in-memory H2 table named by the suffix provider.
 * Further tests pin the suffix format of each Policy and check that a failed first write does not
 * stop the period table from being created later.
 */
package tech.evronor.nif.apm;

import static org.assertj.core.api.Assertions.assertThat;
import static org.assertj.core.api.Assertions.assertThatThrownBy;

import io.swagger.v3.oas.annotations.Operation;
import io.swagger.v3.oas.annotations.tags.Tag;

import java.lang.reflect.Method;
import java.time.LocalDate;
import java.util.List;
import java.util.Map;

import org.h2.jdbcx.JdbcDataSource;
import org.junit.jupiter.api.Test;
import org.nutz.dao.Cnd;
import org.nutz.dao.TableName;
import org.nutz.dao.impl.NutDao;
import org.springframework.aop.framework.ProxyFactory;

import tech.evronor.nif.apm.event.APMEvent;
import tech.evronor.nif.apm.event.AuditLogAPMEventListener;
import tech.evronor.nif.apm.event.audit.AuditLog;
import tech.evronor.nif.apm.event.audit.DefaultTableSuffixProvider;
import tech.evronor.nif.apm.event.audit.Policy;
import tech.evronor.nif.trace.TraceContext;

class APMAuditLogTest {

    /**
     * The Tag description becomes the tag column of every row from this class.
     */
    @Tag(name = "demo", description = "演示")
    public static class DemoController {
        @Operation(summary = "问候")
        public String hello(String name) {
            return "hi " + name;
        }

        @Operation(summary = "失败")
        public String fail() {
            throw new IllegalStateException("boom ".repeat(60));
        }

        /**
         * Has no Operation, and the two-row expectation below shows that its call is not logged.
         */
        public String untagged() {
            return "skipped";
        }
    }

    @Test
    void interceptedCallsAreWrittenAsAuditRows() {
        JdbcDataSource dataSource = new JdbcDataSource();
        // DB_CLOSE_DELAY=-1 keeps the in-memory database alive between connections, so the rows
        // the listener writes are still there for the query.
        dataSource.setURL("jdbc:h2:mem:apm;DB_CLOSE_DELAY=-1");
        NutDao dao = new NutDao(dataSource);
        DefaultTableSuffixProvider suffixProvider = new DefaultTableSuffixProvider(Policy.SEASON);
        AuditLogAPMEventListener listener = new AuditLogAPMEventListener(dao, "demo-app", suffixProvider, true);
        listener.init();
        String ua = "Mozilla/5.0 (Windows NT 10.0; Win64; x64) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/120.0.0.0 Safari/537.36";
        // The publisher lambda calls the listener directly on this thread, so rows exist as soon
        // as each call returns. The expected values below show where the other suppliers land:
        // user alice, url /demo/hello, method POST, client IP 10.0.0.7.
        APMInterceptor interceptor = new APMInterceptor(event -> listener.onApplicationEvent((APMEvent) event),
                () -> "alice", () -> "/demo/hello", () -> Map.of("User-Agent", ua),
                () -> Map.of("X-Trace-ID", "t-1"), () -> "POST", true, () -> "10.0.0.7");
        ProxyFactory factory = new ProxyFactory(new DemoController());
        // DemoController implements no interface, so a class-based proxy is needed for the cast
        // below.
        factory.setProxyTargetClass(true);
        factory.addAdvice(interceptor);
        DemoController demo = (DemoController) factory.getProxy();

        // Set before the calls so each row can carry t-1 as its trace id; cleared in finally so
        // the value cannot leak into later tests on this thread.
        TraceContext.setTraceId("t-1");
        try {
            assertThat(demo.hello("bob")).isEqualTo("hi bob");
            assertThatThrownBy(demo::fail).isInstanceOf(IllegalStateException.class);
            assertThat(demo.untagged()).isEqualTo("skipped");
            // the listener runs on the caller's thread and must give its trace id back
            assertThat(TraceContext.getTraceId()).isEqualTo("t-1");
        } finally {
            TraceContext.clear();
        }

        String suffix = suffixProvider.tableSuffix();
        assertThat(dao.exists("audit_log_" + suffix)).isTrue();
        List<AuditLog> rows;
        // Binds ${suffix} in AuditLog's table name for this thread; cleared in finally.
        TableName.set(suffix);
        try {
            rows = dao.query(AuditLog.class, Cnd.orderBy().asc("id"));
        } finally {
            TableName.clear();
        }
        assertThat(rows).hasSize(2);
        AuditLog ok = rows.get(0);
        // Arguments and return value are stored as JSON, and the browser Chrome is parsed out of
        // the user agent.
        assertThat(ok).extracting(AuditLog::getApplication, AuditLog::getUser, AuditLog::getUrl, AuditLog::getClientIp,
                        AuditLog::getHttpMethod, AuditLog::getTraceId, AuditLog::getTag, AuditLog::getOperating,
                        AuditLog::getArgs, AuditLog::getReturnObj, AuditLog::getBrower, AuditLog::isException)
                .containsExactly("demo-app", "alice", "/demo/hello", "10.0.0.7", "POST", "t-1", "演示", "问候",
                        "[\"bob\"]", "\"hi bob\"", "Chrome", false);
        assertThat(ok.getUserAgent()).isEqualTo(ua);
        assertThat(ok.getHeaders()).contains("X-Trace-ID");
        assertThat(ok.getMethod()).contains("DemoController.hello(java.lang.String)");
        assertThat(ok.getActionTime()).isNotNull();
        AuditLog failed = rows.get(1);
        // type holds the fully qualified exception class name and message holds the full
        // 300-character text.
        assertThat(failed).extracting(AuditLog::isException, AuditLog::getType, AuditLog::getMessage, AuditLog::getOperating)
                .containsExactly(true, IllegalStateException.class.getName(), "boom ".repeat(60), "失败");
        assertThat(failed.getStack()).contains("boom");
    }

    @Test
    void tableSuffixPerPolicy() {
        LocalDate today = LocalDate.now();
        String year = String.valueOf(today.getYear());
        // The month suffix is zero-padded, so March gives <year>_03.
        String month = String.format("%s_%02d", year, today.getMonthValue());
        assertThat(new DefaultTableSuffixProvider(Policy.YEAR).tableSuffix()).isEqualTo(year);
        // Quarter is (month - 1) / 3 + 1: month 5 gives 2 and month 11 gives 4, appended as _q2 or
        // _q4.
        assertThat(new DefaultTableSuffixProvider(Policy.SEASON).tableSuffix())
                .isEqualTo(year + "_q" + ((today.getMonthValue() - 1) / 3 + 1));
        assertThat(new DefaultTableSuffixProvider(Policy.MONTH).tableSuffix()).isEqualTo(month);
        // CUSTOMER is expected to produce the same suffix as MONTH.
        assertThat(new DefaultTableSuffixProvider(Policy.CUSTOMER).tableSuffix()).isEqualTo(month);
    }

    @Test
    void auditTableIsCreatedOnceTheDatabaseIsBack() throws Exception {
        JdbcDataSource dataSource = new JdbcDataSource();
        dataSource.setURL("jdbc:h2:mem:apm_retry;DB_CLOSE_DELAY=-1");
        NutDao dao = new NutDao(dataSource);
        DefaultTableSuffixProvider suffixProvider = new DefaultTableSuffixProvider(Policy.SEASON);
        AuditLogAPMEventListener listener = new AuditLogAPMEventListener(dao, "demo-app", suffixProvider, true);
        listener.init();
        Method hello = DemoController.class.getMethod("hello", String.class);
        // the database is out of reach at the first log of the period and back at the second
        dataSource.setURL("jdbc:h2:mem:apm_absent;IFEXISTS=TRUE");
        listener.handleAPMLog(new APMLog(), DemoController.class, hello);
        dataSource.setURL("jdbc:h2:mem:apm_retry;DB_CLOSE_DELAY=-1");
        listener.handleAPMLog(new APMLog(), DemoController.class, hello);
        assertThat(dao.exists("audit_log_" + suffixProvider.tableSuffix())).isTrue();
    }
}
