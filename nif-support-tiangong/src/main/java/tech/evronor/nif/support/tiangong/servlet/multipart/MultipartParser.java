/*
 * Splits a multipart/form-data body, held in a byte array or read whole from a file, into Part
 * objects. The boundary comes from the Content-Type parameter; the main loop finds each
 * "--boundary" marker, reads the header block up to the first blank line, and takes the bytes up
 * to the CRLF before the next marker as the part body. Header lines are lowercased into a map and
 * Content-Disposition is split into name and filename. Parts larger than a positive
 * fileSizeThreshold go to a temp file, smaller ones stay as a copied array; size limits throw
 * IllegalStateException after deleting files already written.
 */
package tech.evronor.nif.support.tiangong.servlet.multipart;

import jakarta.servlet.MultipartConfigElement;
import jakarta.servlet.http.Part;

import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

/**
 * multipart/form-data 解析器。
 *
 * <p>不依赖 commons-fileupload，自主解析 multipart/form-data。
 * <p>
 * 支持内存与磁盘分块：当 Part 大小小于 {@code fileSizeThreshold} 时保留在内存中，
 * 大于阈值时自动写入临时文件。支持 {@code maxFileSize} 和 {@code maxRequestSize}
 * 限制，超出时抛 {@link IllegalStateException}。
 */
public class MultipartParser {

    /**
     * 解析 multipart 请求体为 Part 列表（全部保留内存）。
     * <p>该方法忽略 fileSizeThreshold 限制，全部数据保存在内存。
     * 如需按阈值分块，请使用 {@link #parse(byte[], String, MultipartConfigElement)}。
     *
     * @param body        请求体字节
     * @param contentType Content-Type 头（含 boundary 参数）
     * @return Part 列表
     * @throws IOException 解析异常
     */
    public static List<Part> parse(byte[] body, String contentType) throws IOException {
        // A null config means threshold 0, so every part stays in memory and no size limit
        // applies.
        return parse(body, contentType, null);
    }

    /**
     * 以文件方式解析 multipart 请求体。
     *
     * @param bodyFile    请求体临时文件路径
     * @param contentType Content-Type 头（含 boundary 参数）
     * @param config      multipart 配置
     * @return Part 列表
     * @throws IOException 解析异常
     */
    public static List<Part> parse(Path bodyFile, String contentType, MultipartConfigElement config) throws IOException {
        if (bodyFile == null || contentType == null) {
            return Collections.emptyList();
        }
        // The size check runs before reading, so an oversized file is refused without loading it.
        long fileSize = Files.size(bodyFile);
        if (config != null && config.getMaxRequestSize() > 0 && fileSize > config.getMaxRequestSize()) {
            throw new IllegalStateException(
                    "Request size " + fileSize + " exceeds maxRequestSize " + config.getMaxRequestSize());
        }
        // 当前实现仍先读入内存做边界扫描；超大请求由 maxRequestSize 约束。
        byte[] body = Files.readAllBytes(bodyFile);
        return parse(body, contentType, config);
    }

    /**
     * 按 MultipartConfigElement 配置解析 multipart 请求体，支持内存/磁盘分块。
     *
     * @param body        请求体字节
     * @param contentType Content-Type 头（含 boundary 参数）
     * @param config      multipart 配置，{@code null} 时等价于无限制内存解析
     * @return Part 列表
     * @throws IOException 解析异常
     */
    public static List<Part> parse(byte[] body, String contentType, MultipartConfigElement config) throws IOException {
        // Empty or missing input, or a Content-Type without a boundary, yields an empty list
        // rather than an error.
        if (body == null || body.length == 0 || contentType == null) {
            return Collections.emptyList();
        }

        String boundary = extractBoundary(contentType);
        if (boundary == null) {
            return Collections.emptyList();
        }

        // maxRequestSize 检查：整个请求体大小超限直接拒绝
        long totalRequestSize = body.length;
        if (config != null && config.getMaxRequestSize() > 0 && totalRequestSize > config.getMaxRequestSize()) {
            throw new IllegalStateException(
                    "Request size " + totalRequestSize + " exceeds maxRequestSize " + config.getMaxRequestSize());
        }

        // A threshold of 0 or less keeps all parts in memory; a max file size of 0 or less means
        // no per-part limit.
        int threshold = config != null ? config.getFileSizeThreshold() : 0;
        long maxFileSize = config != null ? config.getMaxFileSize() : -1L;
        // Resolved even when nothing will spill; a null result makes every part stay in memory.
        Path tempDir = resolveTempDir(config);

        List<Part> parts = new ArrayList<>();

        // Example: "multipart/form-data; boundary=abc" gives the 5-byte marker "--abc" searched
        // for below.
        byte[] boundaryBytes = ("--" + boundary).getBytes(StandardCharsets.US_ASCII);
        int idx = 0;

        while (idx < body.length) {
            int boundaryIdx = indexOf(body, boundaryBytes, idx);
            if (boundaryIdx == -1) break;

            // idx now points just past the marker, at either "--" for the closing marker or the
            // line break that opens the headers.
            idx = boundaryIdx + boundaryBytes.length;

            // 检查是否为结束边界（--boundary--）
            if (idx + 2 < body.length && body[idx] == '-' && body[idx + 1] == '-') {
                break;
            }

            // 期望 \r\n
            if (idx + 2 < body.length && body[idx] == '\r' && body[idx + 1] == '\n') {
                idx += 2;
            }

            // 查找下一个边界
            int nextBoundary = indexOf(body, boundaryBytes, idx);
            // A part with no following marker is dropped, so a truncated last part is ignored.
            if (nextBoundary == -1) break;

            // 解析 Part 头
            int headerEnd = indexOf(body, new byte[]{'\r', '\n', '\r', '\n'}, idx);
            int bodyStart;
            if (headerEnd == -1) {
                headerEnd = indexOf(body, new byte[]{'\n', '\n'}, idx);
                if (headerEnd == -1) break;
                bodyStart = headerEnd + 2;
            } else {
                bodyStart = headerEnd + 4;
            }

            // Example: for "--abc\r\nContent-Disposition: form-data;
            // name=\"a\"\r\n\r\nhi\r\n--abc--", bodyStart is at "h" and nextBoundary at the second
            // "--abc", so contentEnd is two bytes before it and partSize is 2.
            int contentEnd = nextBoundary - 2; // 去掉前面的 \r\n
            if (contentEnd < bodyStart) {
                // When the part is too short to hold the CRLF before the marker, the end is taken
                // at the marker itself.
                contentEnd = nextBoundary;
            }

            int partSize = contentEnd - bodyStart;
            // Headers are decoded as UTF-8, the form in which browsers send non-ASCII filenames.
            String headerBlock = new String(body, idx, headerEnd - idx, StandardCharsets.UTF_8);

            // 解析 Content-Disposition（小写键存储，大小写不敏感查找）
            Map<String, String> dispositionParams = new HashMap<>();
            String partContentType = "text/plain";
            Map<String, String> headers = new HashMap<>();
            parseHeaders(headerBlock, dispositionParams, headers);

            if (partContentType.toLowerCase().equals("content-type")) {
                partContentType = dispositionParams.getOrDefault("content-type", partContentType);
            } else {
                String ct = headers.get("content-type");
                if (ct != null) {
                    partContentType = ct;
                }
            }

            // A part without a name gets an empty name; filename stays null for plain form fields.
            String name = dispositionParams.getOrDefault("name", "");
            String filename = dispositionParams.get("filename");

            // maxFileSize 检查：单个 Part 大小超限拒绝
            if (maxFileSize > 0 && partSize > maxFileSize) {
                // Files already spilled for earlier parts are removed, as no caller will get them.
                for (Part p : parts) p.delete();
                throw new IllegalStateException(
                        "Part " + name + " size " + partSize + " exceeds maxFileSize " + maxFileSize);
            }

            Part part;
            // Only strictly larger parts spill, so a part exactly at the threshold stays in
            // memory.
            if (threshold > 0 && partSize > threshold && tempDir != null) {
                // 超过阈值：写入临时文件
                Path tempFile = Files.createTempFile(tempDir, "tiangong-part-", ".tmp");
                try (OutputStream fos = Files.newOutputStream(tempFile)) {
                    fos.write(body, bodyStart, partSize);
                } catch (IOException e) {
                    Files.deleteIfExists(tempFile);
                    // The failing part's file and all earlier spilled files are removed before
                    // rethrowing, so no temp file outlives a failed write.
                    for (Part p : parts) p.delete();
                    throw e;
                }
                part = TiangongPart.onDisk(name, filename, partContentType, headers, tempFile, partSize);
            } else {
                byte[] partBody = new byte[partSize];
                System.arraycopy(body, bodyStart, partBody, 0, partSize);
                part = TiangongPart.inMemory(name, filename, partContentType, headers, partBody);
            }

            parts.add(part);
            // The loop resumes at the next marker, which opens the following part or is the
            // closing one.
            idx = nextBoundary;
        }

        return parts;
    }

    /**
     * 解析 Part 头块：提取 Content-Disposition（name/filename）与所有头。
     * <p>
     * 头名统一规范化为小写存入 {@code headers}，使大小写不敏感的头查找
     * （如 "content-type" vs "Content-Type"）能正确命中原始头值，而不会
     * 因大小写不一致落空导致 Part Content-Type 始终为默认值。
     */
    private static void parseHeaders(String headerBlock, Map<String, String> dispositionParams,
                                     Map<String, String> headers) {
        // Splits on LF with an optional CR; lines without a colon, or with one in first position,
        // are skipped, and a repeated header name keeps only its last value.
        String[] lines = headerBlock.split("\r?\n");
        for (String line : lines) {
            int colon = line.indexOf(':');
            if (colon > 0) {
                String name = line.substring(0, colon).trim().toLowerCase();
                String value = line.substring(colon + 1).trim();
                headers.put(name, value);
                if ("content-disposition".equals(name)) {
                    parseDisposition(value, dispositionParams);
                }
            }
        }
    }

    // ==================== 辅助方法 ====================

    private static Path resolveTempDir(MultipartConfigElement config) {
        // An empty or missing location falls back to the JVM temp directory.
        String location = config != null ? config.getLocation() : null;
        if (location == null || location.isEmpty()) {
            location = System.getProperty("java.io.tmpdir");
        }
        try {
            Path p = Paths.get(location);
            Files.createDirectories(p);
            return p;
        } catch (IOException e) {
            // If that directory cannot be created, a fresh temp directory is tried; if that also
            // fails, null is returned.
            try {
                return Files.createTempDirectory("tiangong-multipart");
            } catch (IOException ex) {
                return null;
            }
        }
    }

    private static void parseDisposition(String value, Map<String, String> params) {
        if (value == null) return;

        String[] segments = value.split(";");
        // Segment 0 is the disposition type, such as "form-data", and is skipped; keys are
        // lowercased and one pair of surrounding quotes is stripped from values.
        for (int i = 1; i < segments.length; i++) {
            String seg = segments[i].trim();
            int eq = seg.indexOf('=');
            if (eq > 0) {
                String key = seg.substring(0, eq).trim();
                String val = seg.substring(eq + 1).trim();
                if (val.length() >= 2 && val.startsWith("\"") && val.endsWith("\"")) {
                    val = val.substring(1, val.length() - 1);
                }
                params.put(key.toLowerCase(), val);
            }
        }
    }

    private static String extractBoundary(String contentType) {
        String[] parts = contentType.split(";");
        for (String p : parts) {
            String t = p.trim();
            // Matched case-insensitively, returned in its original case with one pair of
            // surrounding quotes removed.
            if (t.toLowerCase().startsWith("boundary=")) {
                String b = t.substring("boundary=".length());
                if (b.length() >= 2 && b.startsWith("\"") && b.endsWith("\"")) {
                    b = b.substring(1, b.length() - 1);
                }
                return b;
            }
        }
        return null;
    }

    private static int indexOf(byte[] haystack, byte[] needle, int from) {
        // Plain scan starting at from; returns -1 when the needle does not fit in the rest, so
        // callers check before using the index.
        for (int i = from; i <= haystack.length - needle.length; i++) {
            boolean match = true;
            for (int j = 0; j < needle.length; j++) {
                if (haystack[i + j] != needle[j]) {
                    match = false;
                    break;
                }
            }
            if (match) return i;
        }
        return -1;
    }

    private static String generateTempFileName() {
        return "tiangong-part-" + UUID.randomUUID().toString().replace("-", "");
    }
}
