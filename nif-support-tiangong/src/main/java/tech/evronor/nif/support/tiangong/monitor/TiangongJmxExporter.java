/*
 * Publishes the shared TiangongMetrics counters on the platform MBean server under the single
 * object name domain:type=TiangongMetrics. register builds a stateless TiangongMetricsMBean and
 * registers it, replacing any object already under that name, and unregister removes it; both log
 * failures as warnings and never throw. Each attribute read from a JMX console calls through to
 * the singleton at that moment, and the reset operation clears the same counters the HTTP
 * endpoints report.
 */
package tech.evronor.nif.support.tiangong.monitor;

import java.lang.management.ManagementFactory;

import javax.management.MBeanServer;
import javax.management.ObjectName;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import tech.evronor.nif.support.tiangong.connector.TiangongVersion;

/**
 * JMX 监控导出器
 * 将 Tiangong 指标注册为 JMX MBean，可通过 JConsole / VisualVM 连接使用。
 */
public class TiangongJmxExporter {

    private static final Logger log = LoggerFactory.getLogger(TiangongJmxExporter.class);
    private final String jmxDomain;

    public TiangongJmxExporter(String jmxDomain) {
        // A null or empty domain falls back to the default, so the object name always has a domain
        // part.
        this.jmxDomain = jmxDomain != null && !jmxDomain.isEmpty() ? jmxDomain : "tech.evronor.nif.tiangong";
    }

    /**
     * 注册 Tiangong MBean
     */
    public void register() {
        try {
            MBeanServer mbs = ManagementFactory.getPlatformMBeanServer();
            // A domain with characters not allowed in an object name makes this throw; the catch
            // below logs it and nothing is registered.
            ObjectName name = new ObjectName(jmxDomain + ":type=TiangongMetrics");

            // 避免重复注册
            if (mbs.isRegistered(name)) {
                // Unregistering first lets register be called twice in one JVM without an
                // InstanceAlreadyExistsException.
                mbs.unregisterMBean(name);
            }

            // The bean keeps no fields, so a fresh instance per registration is harmless; all its
            // values come from TiangongMetrics.getInstance().
            TiangongMetricsMBean mbean = new TiangongMetricsMBean();
            mbs.registerMBean(mbean, name);
            log.info("Tiangong JMX MBean registered under domain: {}", jmxDomain);
        } catch (Exception e) {
            log.warn("Failed to register Tiangong JMX MBean", e);
        }
    }

    /**
     * 注销 Tiangong MBean
     */
    public void unregister() {
        try {
            MBeanServer mbs = ManagementFactory.getPlatformMBeanServer();
            ObjectName name = new ObjectName(jmxDomain + ":type=TiangongMetrics");
            if (mbs.isRegistered(name)) {
                mbs.unregisterMBean(name);
            }
        } catch (Exception e) {
            log.warn("Failed to unregister Tiangong JMX MBean", e);
        }
    }

    /**
     * MBean 接口
     */
    public interface TiangongMetricsMXBean {
        /**
         * The MXBean suffix is what lets JMX accept the implementing class: the getters become
         * read-only attributes, getUptime the formatted text, and reset an operation.
         */
        long getTotalRequests();
        long getActiveRequests();
        long getTotalErrors();
        long getTotalBytesSent();
        long getTotalBytesReceived();
        long getAvgResponseTimeMs();
        long getMaxResponseTimeMs();
        String getUptime();
        long getUptimeMs();
        String getVersion();
        void reset();
    }

    /**
     * MBean 实现
     */
    public static class TiangongMetricsMBean implements TiangongMetricsMXBean {

        @Override
        public long getTotalRequests() {
            return TiangongMetrics.getInstance().getTotalRequests();
        }

        @Override
        public long getActiveRequests() {
            return TiangongMetrics.getInstance().getActiveRequests();
        }

        @Override
        public long getTotalErrors() {
            return TiangongMetrics.getInstance().getTotalErrors();
        }

        @Override
        public long getTotalBytesSent() {
            return TiangongMetrics.getInstance().getTotalBytesSent();
        }

        @Override
        public long getTotalBytesReceived() {
            return TiangongMetrics.getInstance().getTotalBytesReceived();
        }

        @Override
        public long getAvgResponseTimeMs() {
            return TiangongMetrics.getInstance().getAvgResponseTimeMs();
        }

        @Override
        public long getMaxResponseTimeMs() {
            return TiangongMetrics.getInstance().getMaxResponseTimeMs();
        }

        @Override
        public String getUptime() {
            return TiangongMetrics.getInstance().getUptimeFormatted();
        }

        @Override
        public long getUptimeMs() {
            return TiangongMetrics.getInstance().getUptimeMs();
        }

        @Override
        public String getVersion() {
            return TiangongVersion.VERSION;
        }

        @Override
        public void reset() {
            // Invoked from a JMX console, this clears the counters for every reader of the
            // singleton, the HTTP endpoints included, and restarts uptime.
            TiangongMetrics.getInstance().reset();
        }
    }
}
