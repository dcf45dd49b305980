/*
 * Holds one parsed multipart part either as a byte array or as a path to a temp file, depending on
 * which static factory built it. getInputStream(), getSize() and write() branch on whether the
 * byte array is present. Header names are stored lowercase, so each lookup lowercases its
 * argument. delete() removes only the temp file and does nothing for in-memory parts.
 */
package tech.evronor.nif.support.tiangong.servlet.multipart;

import jakarta.servlet.http.Part;

import java.io.ByteArrayInputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Tiangong 自研 {@link Part} 实现。
 *
 * <p>支持内存与磁盘存储，依据 MultipartConfigElement 的 fileSizeThreshold
 * 决定数据是否先落入内存。大于阈值时自动写入临时文件。<br>
 * {@link #getInputStream()} 根据是否在内存返回 ByteArrayInputStream 或
 * FileInputStream。{@link #delete()} 可清理临时文件。
 */
public class TiangongPart implements Part {

    private final String name;
    private final String filename;
    private final String contentType;
    private final Map<String, String> headers;

    /**
     * 内存模式下的字节数据；磁盘模式下为 {@code null}。
     */
    private final byte[] memoryBody;
    /**
     * 磁盘模式下的临时文件路径；内存模式下为 {@code null}。
     */
    private final Path tempFile;
    /**
     * Byte count of the temp file content in disk mode; in memory mode getSize() uses the array
     * length instead.
     */
    private final long size;
    /**
     * Marks the temp file as handled so a second delete() does nothing.
     */
    private boolean deleted;

    private TiangongPart(String name, String filename, String contentType,
                         Map<String, String> headers, byte[] memoryBody, Path tempFile, long size) {
        this.name = name;
        this.filename = filename;
        this.contentType = contentType;
        // Copied so later changes to the caller's map do not alter this part.
        this.headers = new HashMap<>(headers);
        this.memoryBody = memoryBody;
        this.tempFile = tempFile;
        this.size = size;
    }

    /**
     * 内存模式构造。
     */
    public static TiangongPart inMemory(String name, String filename, String contentType,
                                        Map<String, String> headers, byte[] body) {
        return new TiangongPart(name, filename, contentType, headers, body, null, body.length);
    }

    /**
     * 磁盘模式构造。
     */
    public static TiangongPart onDisk(String name, String filename, String contentType,
                                      Map<String, String> headers, Path tempFile, long size) {
        return new TiangongPart(name, filename, contentType, headers, null, tempFile, size);
    }

    /**
     * 是否存储在内存中。
     */
    public boolean isInMemory() {
        return memoryBody != null;
    }

    /**
     * 获取临时文件路径（磁盘模式下）。
     */
    public Path getTempFile() {
        return tempFile;
    }

    @Override
    public InputStream getInputStream() throws IOException {
        if (memoryBody != null) {
            return new ByteArrayInputStream(memoryBody);
        }
        if (tempFile != null) {
            return new FileInputStream(tempFile.toFile());
        }
        // Neither store present, so an empty stream is returned rather than null.
        return new ByteArrayInputStream(new byte[0]);
    }

    @Override
    public String getContentType() {
        return contentType;
    }

    @Override
    public String getName() {
        return name;
    }

    @Override
    public String getSubmittedFileName() {
        return filename;
    }

    @Override
    public long getSize() {
        if (memoryBody != null) {
            return memoryBody.length;
        }
        return size;
    }

    @Override
    public void write(String fileName) throws IOException {
        Path target = Paths.get(fileName);
        // In memory mode the bytes go straight to the target; in disk mode the temp file is
        // copied, overwriting any existing target, and the temp file itself is kept.
        if (memoryBody != null) {
            Files.write(target, memoryBody);
        } else if (tempFile != null) {
            // A plain file name has no parent directory to create.
            if (target.getParent() != null) {
                Files.createDirectories(target.getParent());
            }
            Files.copy(tempFile, target, StandardCopyOption.REPLACE_EXISTING);
        }
    }

    @Override
    public void delete() throws IOException {
        if (tempFile != null && !deleted) {
            try {
                Files.deleteIfExists(tempFile);
            } finally {
                // Set in finally, so a failed delete is not retried by later calls.
                deleted = true;
            }
        }
    }

    @Override
    public String getHeader(String name) {
        // 头名以小写存储，大小写不敏感查找
        return headers.get(name.toLowerCase());
    }

    @Override
    public Collection<String> getHeaders(String name) {
        String v = headers.get(name.toLowerCase());
        // At most one value, since the parser keeps only the last value of a repeated header.
        return v != null ? List.of(v) : Collections.emptyList();
    }

    @Override
    public Collection<String> getHeaderNames() {
        // Names come back lowercase, as stored, and the returned set cannot be changed.
        return Collections.unmodifiableSet(headers.keySet());
    }
}
