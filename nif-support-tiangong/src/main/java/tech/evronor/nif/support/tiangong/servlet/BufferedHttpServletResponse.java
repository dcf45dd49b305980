package tech.evronor.nif.support.tiangong.servlet;

import jakarta.servlet.http.HttpServletResponse;

/**
 * HTTP/1.1 与 HTTP/2 响应的共同类型，供两者共用的错误页步骤使用。
 */
public interface BufferedHttpServletResponse extends HttpServletResponse {

    /**
     * Whether body bytes are buffered and not yet sent.
     */
    boolean hasContent();
}
