/*
 * Compresses HTTP responses with gzip or deflate. beginEncode skips a response, by returning null,
 * when its base MIME type is not in the configured set or its declared Content-Length is below the
 * threshold. Every other response is handed to Netty's normal choice of encoding by
 * Accept-Encoding.
 */
package tech.evronor.nif.support.tiangong.connector;

import io.netty.handler.codec.compression.StandardCompressionOptions;
import io.netty.handler.codec.http.HttpContentCompressor;
import io.netty.handler.codec.http.HttpContentEncoder;
import io.netty.handler.codec.http.HttpHeaderNames;
import io.netty.handler.codec.http.HttpResponse;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

/**
 * 可配置的 HTTP 内容压缩器.
 *
 * <p>Netty 标准 {@link HttpContentCompressor} 不支持配置 MIME 类型过滤
 * 和最小压缩阈值，本类通过覆写 {@code beginEncode} 实现配置化压缩。
 */
public class ConfiguredHttpContentCompressor extends HttpContentCompressor {

    private final Set<String> mimeTypes;
    private final int minResponseSize;

    /**
     * 创建可配置的内容压缩器.
     *
     * @param compressionLevel 压缩级别（0-9）
     * @param minResponseSize  最小压缩大小阈值
     * @param mimeTypes        压缩的 MIME 类型，空数组表示压缩所有类型
     */
    public ConfiguredHttpContentCompressor(int compressionLevel, int minResponseSize,
                                           String[] mimeTypes) {
        // Netty's own content size threshold is set to 0 so only this class's minimum applies;
        // window bits 15 and memory level 8 are the zlib maximum window and default memory level.
        super(0, StandardCompressionOptions.gzip(compressionLevel, 15, 8),
                StandardCompressionOptions.deflate(compressionLevel, 15, 8));
        this.minResponseSize = minResponseSize;
        // A null or empty array becomes null, which switches off the MIME check entirely.
        this.mimeTypes = mimeTypes != null && mimeTypes.length > 0
                ? new HashSet<>(Arrays.asList(mimeTypes))
                : null;
    }

    @Override
    protected HttpContentEncoder.Result beginEncode(HttpResponse httpResponse, String acceptEncoding) throws Exception {
        // 检查 MIME 类型白名单
        if (mimeTypes != null) {
            String contentType = httpResponse.headers().get(HttpHeaderNames.CONTENT_TYPE);
            if (contentType != null) {
                // Parameters and case are dropped, so "Text/HTML; charset=UTF-8" is checked as
                // "text/html"; a response without Content-Type skips this check.
                String baseType = contentType.split(";")[0].trim().toLowerCase();
                if (!mimeTypes.contains(baseType)) {
                    return null;
                }
            }
        }

        // 检查 Content-Length 是否达到最小压缩阈值
        long contentLength = parseContentLength(httpResponse.headers().get(HttpHeaderNames.CONTENT_LENGTH));
        // An absent or unparsable length gives -1 and skips the size check; with a threshold of
        // 1024, a length of 1023 is left uncompressed and 1024 is compressed.
        if (contentLength >= 0 && contentLength < this.minResponseSize) {
            return null;
        }

        return super.beginEncode(httpResponse, acceptEncoding);
    }

    /**
     * 安全解析 Content-Length 头，避免恶意值导致的 NumberFormatException。
     */
    private static long parseContentLength(String value) {
        if (value == null || value.isEmpty()) {
            return -1;
        }
        try {
            return Long.parseLong(value.trim());
        } catch (NumberFormatException e) {
            return -1;
        }
    }
}
