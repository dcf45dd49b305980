/*
 * Checks an uploaded MultipartFile in a fixed order and returns the first failure as a
 * FileValidationResult, so later checks never run once one fails. validateDetailed first rejects
 * empty content, then checks the filename (blank, length, separators or encoded dot-dot segments,
 * XssFilters), then the extension (blacklist before whitelist). It then detects the content type
 * with Tika and compares it with the MIME whitelist and the extension's expected primary type, and
 * finally checks min/max size. validate wraps the same chain and throws FileValidationException
 * instead. validateStoredPath is separate and runs after saving, checking that the file's resolved
 * location sits under a base directory.
 */
package tech.evronor.nif.starter.file;

import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Path;
import java.util.Map;
import java.util.Set;

import lombok.AllArgsConstructor;

import org.apache.tika.Tika;
import org.springframework.web.multipart.MultipartFile;

import tech.evronor.nif.web.xss.utils.XssFilters;

/**
 * 文件安全验证器
 * 提供多层安全检查，防止恶意文件攻击
 *
 * <p>安全策略：
 * <ol>
 *   <li><b>文件大小验证</b>：限制上传文件大小范围，防止空文件和超大文件</li>
 *   <li><b>文件名安全</b>：防止XSS攻击和路径穿越攻击</li>
 *   <li><b>扩展名校验</b>：白名单/黑名单双重校验</li>
 *   <li><b>MIME类型验证</b>：通过Apache Tika检测文件真实MIME类型</li>
 *   <li><b>扩展名-内容一致性</b>：验证扩展名与实际内容类型的一致性</li>
 * </ol>
 *
 * @see FileValidationError 错误类型枚举
 * @see FileValidationResult 校验结果封装
 * @see FileValidationException 校验异常
 */
@AllArgsConstructor
public class FileSecurityValidator {

    /**
     * One detector built at class load and shared by every validator instance.
     */
    private static final Tika TIKA = new Tika();

    /** 允许的MIME类型白名单，支持通配符如 "image/*" */
    private final Set<String> allowedMimeTypes;

    /** 允许的文件扩展名白名单 */
    private final Set<String> allowedExtensions;

    /** 禁止的文件扩展名黑名单，优先级高于白名单 */
    private final Set<String> blockedExtensions;

    /** 最大文件大小（字节） */
    private final long maxSize;

    /** 最小文件大小（字节） */
    private final long minSize;

    /** 是否检查文件名 XSS */
    private final boolean checkFilenameXss;

    /** 是否检查路径穿越 */
    private final boolean checkPathTraversal;

    /** 文件名最大长度 */
    private final int maxFilenameLength;

    /**
     * MIME 主类型常量
     */
    private static final String MIME_PRIMARY_IMAGE = "image";
    /**
     * The map below is compared only against the part of the detected type before the slash: "png"
     * expects "image", so image/png agrees and application/pdf does not; extensions absent from
     * the map skip that comparison.
     */
    private static final String MIME_PRIMARY_APPLICATION = "application";

    /**
     * 扩展名与 MIME 主类型的对应表
     * 用于校验扩展名与实际内容类型是否一致，防止伪装扩展名攻击
     */
    private static final Map<String, String> EXTENSION_PRIMARY_TYPE = Map.ofEntries(
            // 图片类型
            Map.entry("jpg", MIME_PRIMARY_IMAGE),
            Map.entry("jpeg", MIME_PRIMARY_IMAGE),
            Map.entry("png", MIME_PRIMARY_IMAGE),
            Map.entry("gif", MIME_PRIMARY_IMAGE),
            Map.entry("webp", MIME_PRIMARY_IMAGE),
            Map.entry("bmp", MIME_PRIMARY_IMAGE),
            Map.entry("svg", MIME_PRIMARY_IMAGE),
            // 文档类型
            Map.entry("pdf", MIME_PRIMARY_APPLICATION),
            Map.entry("doc", MIME_PRIMARY_APPLICATION),
            Map.entry("docx", MIME_PRIMARY_APPLICATION),
            Map.entry("xls", MIME_PRIMARY_APPLICATION),
            Map.entry("xlsx", MIME_PRIMARY_APPLICATION),
            Map.entry("ppt", MIME_PRIMARY_APPLICATION),
            Map.entry("pptx", MIME_PRIMARY_APPLICATION),
            Map.entry("txt", "text"),
            Map.entry("csv", "text"),
            // 压缩及数据类型
            Map.entry("zip", MIME_PRIMARY_APPLICATION),
            Map.entry("json", MIME_PRIMARY_APPLICATION),
            Map.entry("xml", MIME_PRIMARY_APPLICATION),
            // 音视频类型
            Map.entry("mp3", "audio"),
            Map.entry("wav", "audio"),
            Map.entry("mp4", "video"),
            Map.entry("avi", "video")
    );

    /**
     * 创建文件安全验证器（简化构造函数）
     *
     * @param allowedMimeTypes MIME 类型白名单
     * @param maxSize          最大文件大小（字节）
     */
    public FileSecurityValidator(Set<String> allowedMimeTypes, long maxSize) {
        // Empty extension sets turn off both extension lists and also the extension-content
        // consistency check, which needs a non-empty whitelist; minSize 0 means no lower bound.
        this(allowedMimeTypes, Set.of(), Set.of(), maxSize, 0, true, true, 255);
    }

    /**
     * 创建文件安全验证器（不含最小文件大小）
     *
     * @param allowedMimeTypes   MIME 类型白名单
     * @param allowedExtensions  扩展名白名单
     * @param blockedExtensions  扩展名黑名单
     * @param maxSize            最大文件大小（字节）
     * @param checkFilenameXss   是否检查文件名 XSS
     * @param checkPathTraversal 是否检查路径穿越
     * @param maxFilenameLength  文件名最大长度
     */
    public FileSecurityValidator(Set<String> allowedMimeTypes, Set<String> allowedExtensions,
                                 Set<String> blockedExtensions, long maxSize,
                                 boolean checkFilenameXss, boolean checkPathTraversal, int maxFilenameLength) {
        // A minSize of 0 disables the lower bound, because validateSize only applies it when
        // minSize is positive.
        this(allowedMimeTypes, allowedExtensions, blockedExtensions, maxSize, 0,
                checkFilenameXss, checkPathTraversal, maxFilenameLength);
    }

    /**
     * 校验上传文件（抛出异常版本）
     *
     * @param file 上传的文件
     * @return true 如果校验通过
     * @throws IOException            如果读取文件失败
     * @throws FileValidationException 如果校验失败
     */
    public boolean validate(MultipartFile file) throws IOException {
        // validate never returns false; any failed result becomes an exception carrying the error
        // and its detail.
        FileValidationResult result = validateDetailed(file);
        if (!result.isPassed()) {
            throw new FileValidationException(result.getError(), result.getDetail());
        }
        return true;
    }

    /**
     * 详细校验上传文件（返回结果版本）
     *
     * <p>校验顺序：</p>
     * <ol>
     *   <li>文件大小</li>
     *   <li>文件名安全（XSS、路径穿越）</li>
     *   <li>文件扩展名</li>
     *   <li>MIME 类型（Tika 内容检测）</li>
     *   <li>扩展名-内容一致性</li>
     * </ol>
     *
     * @param file 上传的文件
     * @return 校验结果，包含校验状态、错误类型和详情
     * @throws IOException 如果读取文件失败
     */
    public FileValidationResult validateDetailed(MultipartFile file) throws IOException {
        // 0. 先获取真实文件大小
        long declared = file.getSize();
        // When getSize reports zero or less, the whole stream is read and its bytes counted, so
        // emptiness is judged on real content; a declared 0 with 12 readable bytes continues.
        long actualSize = declared > 0 ? declared : readSeekSize(file);
        // Empty content is rejected here before any filename work or Tika detection.
        if (actualSize <= 0) {
            return FileValidationResult.failed(FileValidationError.EMPTY_FILE, "size=" + actualSize);
        }

        // 1. 文件名安全检测（路径穿越、XSS）
        FileValidationResult filenameResult = validateFilename(file);
        if (!filenameResult.isPassed()) {
            return filenameResult;
        }

        // 2. 扩展名安全检测
        String extension = getExtension(file.getOriginalFilename()).toLowerCase();
        // The extension is lower-cased, so "photo.EXE" becomes "exe" and matches lower-case
        // blacklist entries; a name with no usable dot gives "".
        if (!blockedExtensions.isEmpty() && blockedExtensions.contains(extension)) {
            return FileValidationResult.failed(FileValidationError.EXT_BLOCKED, extension);
        }

        // An empty extension fails here whenever the whitelist is non-empty.
        FileValidationResult extResult = validateExtension(extension);
        if (!extResult.isPassed()) {
            return extResult;
        }

        // 3. MIME 类型验证（Tika 内容检测）
        FileValidationResult mimeResult = validateMimeType(file, extension);
        // Size limits run last, after content detection, through validateSize.
        if (!mimeResult.isPassed()) {
            return mimeResult;
        }

        // 4. 文件大小最终验证
        return validateSize(file);
    }

    /**
     * 校验文件大小（空文件、最小与最大限制）
     */
    private FileValidationResult validateSize(MultipartFile file) throws IOException {
        long declared = file.getSize();
        // Size is recomputed independently, which may read the stream a second time when getSize
        // is not positive.
        long actualSize = declared > 0 ? declared : readSeekSize(file);

        if (actualSize <= 0) {
            return FileValidationResult.failed(FileValidationError.EMPTY_FILE, "size=" + actualSize);
        }

        // Example: with minSize 1024, a 500-byte file fails as SIZE_TOO_SMALL.
        if (minSize > 0 && actualSize < minSize) {
            return FileValidationResult.failed(FileValidationError.SIZE_TOO_SMALL,
                    "size=" + actualSize + ", min=" + minSize);
        }

        // The maximum is inclusive: with the default 1048576, a file of exactly that many bytes
        // passes.
        if (actualSize > maxSize) {
            return FileValidationResult.failed(FileValidationError.SIZE_EXCEEDED,
                    "size=" + actualSize + ", max=" + maxSize);
        }
        return FileValidationResult.passed();
    }

    /**
     * 通过流读取实际字节数，用于 getSize() 未给出正数时
     */
    private long readSeekSize(MultipartFile file) throws IOException {
        // The stream is closed by try-with-resources and read in 8 KB chunks; each call opens its
        // own stream from the file.
        try (InputStream in = file.getInputStream()) {
            long count = 0;
            byte[] buf = new byte[8192];
            int n;
            while ((n = in.read(buf)) > 0) {
                count += n;
            }
            return count;
        }
    }

    /**
     * 校验文件名安全性
     *
     * <p>检测项：</p>
     * <ul>
     *   <li>空文件名</li>
     *   <li>文件名长度限制</li>
     *   <li>路径穿越攻击（../、..\ 及路径分隔符）</li>
     *   <li>XSS 攻击字符</li>
     * </ul>
     */
    private FileValidationResult validateFilename(MultipartFile file) {
        String originalFilename = file.getOriginalFilename();
        // Null or whitespace-only names stop here, so later steps in validateDetailed always see a
        // non-null name.
        if (originalFilename == null || originalFilename.isBlank()) {
            return FileValidationResult.failed(FileValidationError.FILENAME_EMPTY, null);
        }

        // 检查文件名长度
        if (originalFilename.length() > maxFilenameLength) {
            // Length is counted in Java chars; a name exactly maxFilenameLength long passes.
            return FileValidationResult.failed(FileValidationError.FILENAME_TOO_LONG,
                    "length=" + originalFilename.length() + ", max=" + maxFilenameLength);
        }

        // 检查路径穿越攻击（路径分隔符）
        if (checkPathTraversal) {
            // 检查各种路径穿越模式
            if (isPathTraversal(originalFilename) ||
                    originalFilename.contains("/") ||
                    originalFilename.contains("\\") ||
                    originalFilename.contains(":")) {
                // Any raw slash, backslash or colon is rejected on its own, so isPathTraversal
                // adds rejection of percent-encoded forms such as "..%2f..%2fx".
                return FileValidationResult.failed(FileValidationError.PATH_TRAVERSAL,
                        originalFilename);
            }
        }

        // 检查文件名 XSS
        if (checkFilenameXss && XssFilters.hasXss(originalFilename)) {
            // The full original name is echoed in the detail so the caller can log what was
            // refused.
            return FileValidationResult.failed(FileValidationError.FILENAME_XSS, originalFilename);
        }

        return FileValidationResult.passed();
    }

    /**
     * 检测路径穿越攻击（支持多种编码变体）
     */
    private boolean isPathTraversal(String filename) {
        // Lower-casing lets "%2F" and "%5C" match the lower-case patterns below.
        String lower = filename.toLowerCase();

        // 双重URL解码处理
        String decoded = lower;
        // Each pass replaces "%25" before "%2f", so "%252f" already becomes "/" in one pass; the
        // second pass also reduces "%25252f" to "%252f" and then to "/".
        for (int i = 0; i < 2; i++) {
            decoded = decoded.replace("%25", "%")
                    .replace("%2f", "/")
                    .replace("%5c", "\\");
        }

        // 检查路径穿越模式
        return decoded.startsWith("../") ||
                decoded.startsWith("..\\") ||
                decoded.contains("/../") ||
                decoded.contains("\\..\\") ||
                decoded.contains("/..\\") ||
                decoded.contains("\\../") ||
                decoded.endsWith("/..") ||
                decoded.endsWith("\\..");
    }

    /**
     * 校验文件扩展名安全性
     */
    private FileValidationResult validateExtension(String extension) {
        // 黑名单检测（优先级最高）
        if (!blockedExtensions.isEmpty() && blockedExtensions.contains(extension)) {
            // The blacklist wins over the whitelist: an extension listed in both sets yields
            // EXT_BLOCKED.
            return FileValidationResult.failed(FileValidationError.EXT_BLOCKED, extension);
        }

        // 白名单检测
        if (!allowedExtensions.isEmpty()) {
            // An empty whitelist accepts every extension, including "".
            if (!allowedExtensions.contains(extension)) {
                return FileValidationResult.failed(FileValidationError.EXT_NOT_ALLOWED, extension);
            }
        }

        return FileValidationResult.passed();
    }

    /**
     * 校验 MIME 类型（通过 Tika 内容检测 + 扩展名一致性）
     */
    private FileValidationResult validateMimeType(MultipartFile file, String extension) throws IOException {
        // An empty MIME whitelist skips content detection and the extension-content consistency
        // check entirely.
        if (allowedMimeTypes.isEmpty()) {
            return FileValidationResult.passed();
        }

        // 使用 Tika 检测真实 MIME 类型
        String detectedMimeType;
        try (InputStream inputStream = file.getInputStream()) {
            // Tika judges mainly from the content bytes and also uses the filename as a hint; the
            // stream is closed once detection finishes.
            detectedMimeType = TIKA.detect(inputStream, file.getOriginalFilename());
        }

        // 检查是否在允许的 MIME 类型白名单中
        boolean mimeTypeAllowed = allowedMimeTypes.stream()
                .anyMatch(allowedType -> matchMime(allowedType, detectedMimeType));
        // One matching whitelist entry is enough; the detail carries the detected type for
        // diagnosis.
        if (!mimeTypeAllowed) {
            return FileValidationResult.failed(FileValidationError.MIME_MISMATCH,
                    "detected=" + detectedMimeType);
        }

        // 校验扩展名与真实内容的一致性，防止扩展名伪装攻击
        if (!allowedExtensions.isEmpty() && !extension.isEmpty() &&
                !isExtensionConsistentWithMime(extension, detectedMimeType)) {
            return FileValidationResult.failed(FileValidationError.EXT_MIME_INCONSISTENT,
                    "extension=" + extension + ", detected=" + detectedMimeType);
        }

        return FileValidationResult.passed();
    }

    /**
     * MIME 类型匹配，支持通配符如 image/*
     */
    private boolean matchMime(String allowedType, String actualType) {
        // A null on either side counts as no match rather than an error.
        if (allowedType == null || actualType == null) {
            return false;
        }
        if ("*/*".equals(allowedType)) {
            return true;
        }
        if (allowedType.endsWith("/*")) {
            return actualType.startsWith(allowedType.substring(0, allowedType.length() - 1));
        }
        // Without a wildcard the comparison is exact and case-sensitive.
        return allowedType.equals(actualType);
    }

    /**
     * 检查扩展名与 MIME 类型的一致性
     *
     * <p>通过检查扩展名对应的主类型（如 image/audio/video）与实际检测到的 MIME 主类型是否一致，
     * 防止攻击者通过修改文件扩展名伪装文件类型（如将可执行文件重命名为 .jpg）。</p>
     *
     * @param extension       文件扩展名
     * @param detectedMimeType 检测到的 MIME 类型
     * @return 如果一致返回 true，否则返回 false
     */
    private boolean isExtensionConsistentWithMime(String extension, String detectedMimeType) {
        // 获取扩展名对应的期望主类型
        String expectedPrimaryType = EXTENSION_PRIMARY_TYPE.get(extension);
        // Extensions not in the table, such as "heic", are accepted without comparison.
        if (expectedPrimaryType == null) {
            // 未知扩展名，允许通过
            return true;
        }

        int slashIndex = detectedMimeType.indexOf('/');
        // "image/svg+xml" gives "image", which agrees with "svg"; a type with no slash, or one
        // starting with a slash, is compared whole.
        String detectedPrimaryType = slashIndex > 0 ? detectedMimeType.substring(0, slashIndex) : detectedMimeType;

        return expectedPrimaryType.equals(detectedPrimaryType);
    }

    private String getExtension(String filename) {
        if (filename == null) {
            return "";
        }
        int lastDotIndex = filename.lastIndexOf('.');
        // The dot must be neither first nor last: ".bashrc" and "file." both give "", and
        // "a.tar.gz" gives "gz".
        if (lastDotIndex > 0 && lastDotIndex < filename.length() - 1) {
            return filename.substring(lastDotIndex + 1).toLowerCase();
        }
        return "";
    }

    /**
     * 校验文件存储路径的安全性
     *
     * <p>用于检测文件实际存储位置是否在预期的安全目录内，
     * 防止符号链接攻击和路径穿越攻击。</p>
     *
     * <p>此方法应在文件保存后调用，使用 {@link Path#toRealPath()} 解析真实路径，
     * 然后验证该路径是否在允许的基础目录内。</p>
     *
     * @param storedPath 文件实际存储路径
     * @param allowedBaseDir 允许的基础目录，如果为 null 则跳过此检查
     * @return 校验结果
     * @throws IOException 如果无法解析路径
     */
    public FileValidationResult validateStoredPath(Path storedPath, Path allowedBaseDir) throws IOException {
        // toRealPath resolves symbolic links and throws IOException if the file does not exist.
        Path realPath = storedPath.toRealPath();

        // With a null base the real path is still resolved, but containment is not checked.
        if (allowedBaseDir != null) {
            Path realBaseDir = allowedBaseDir.toRealPath();
            // Path.startsWith compares whole name elements, so "/data/up2/x" is not considered
            // inside "/data/up".
            if (!realPath.startsWith(realBaseDir)) {
                return FileValidationResult.failed(FileValidationError.PATH_TRAVERSAL,
                        "real=" + realPath + ", base=" + realBaseDir);
            }
        }

        return FileValidationResult.passed();
    }
}
