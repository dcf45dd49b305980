/*
 * Resolves the version string once, at class load, from the version property in the Maven
 * pom.properties on the classpath, else uses the built-in default. Any failure while reading is
 * ignored and keeps the default.
 */
package tech.evronor.nif.support.tiangong.connector;

import java.io.InputStream;
import java.util.Properties;

/**
 * 天宫版本号工具类
 * <p>
 * 优先从 Maven 生成的 pom.properties 读取版本号，读取不到时使用内置默认值。
 */
public final class TiangongVersion {

    /**
     * 当前天宫版本号，类加载时从 nif-support-tiangong 的 pom.properties 读取。
     */
    public static final String VERSION;

    static {
        String ver = "4.1.1";
        try {
            Properties props = new Properties();
            InputStream is = TiangongVersion.class.getResourceAsStream(
                    "/META-INF/maven/tech.evronor.nif/nif-support-tiangong/pom.properties");
            if (is != null) {
                props.load(is);
                is.close();
                String v = props.getProperty("version");
                // An absent or empty version property keeps the default.
                if (v != null && !v.isEmpty()) {
                    ver = v;
                }
            }
        } catch (Exception ignored) {
        }
        VERSION = ver;
    }

    private TiangongVersion() {
    }
}
