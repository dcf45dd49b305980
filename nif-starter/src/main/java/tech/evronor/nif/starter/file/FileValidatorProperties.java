package tech.evronor.nif.starter.file;

import java.util.Set;

import lombok.Data;

import org.springframework.boot.context.properties.ConfigurationProperties;
import org.springframework.validation.annotation.Validated;

/**
 * 文件安全校验配置属性
 * <p>支持基于配置文件的安全策略设置</p>
 *
 * <pre>{@code
 * # application.yml 示例
 * nif:
 *   file:
 *     allowed-mime-types: image/*, application/pdf
 *     allowed-extensions: jpg, jpeg, png, gif, pdf
 *     blocked-extensions: exe, bat, cmd, sh
 *     max-size: 2097152          # 2MB
 *     min-size: 1024             # 1KB
 *     check-filename-xss: true
 *     check-path-traversal: true
 *     max-filename-length: 255
 * }</pre>
 */
@Data
@ConfigurationProperties("nif.file")
@Validated
public class FileValidatorProperties {

    /**
     * MIME 类型白名单，默认只允许图片
     */
    private Set<String> allowedMimeTypes = Set.of("image/*");

    /**
     * 文件扩展名白名单，为空则不校验
     */
    private Set<String> allowedExtensions = Set.of("jpg", "jpeg", "png", "gif", "webp", "bmp", "svg");

    /**
     * 文件扩展名黑名单，禁止上传的扩展名
     */
    private Set<String> blockedExtensions = Set.of("exe", "bat", "cmd", "com", "scr", "js", "vbs", "ps1", "sh", "php", "jsp", "asp", "aspx");

    /**
     * 最大文件大小（字节），默认 1MB
     */
    private long maxSize = 1024 * 1024;

    /**
     * 最小文件大小（字节），默认 0 表示不校验
     */
    private long minSize = 0;

    /**
     * 是否检查文件名 XSS，默认开启
     */
    private boolean checkFilenameXss = true;

    /**
     * 是否检查路径穿越，默认开启
     */
    private boolean checkPathTraversal = true;

    /**
     * 文件名最大长度，默认 255
     */
    private int maxFilenameLength = 255;
}
