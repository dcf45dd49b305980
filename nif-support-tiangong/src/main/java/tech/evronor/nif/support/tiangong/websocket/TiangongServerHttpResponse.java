package tech.evronor.nif.support.tiangong.websocket;

import java.io.ByteArrayOutputStream;
import java.io.OutputStream;

import org.springframework.http.HttpHeaders;
import org.springframework.http.HttpStatusCode;
import org.springframework.http.server.ServerHttpResponse;

/**
 * The handshake response handed to {@link org.springframework.web.socket.server.HandshakeInterceptor}s.
 * It only collects what the interceptors set; the upgrade response itself is written by Netty's
 * handshaker.
 */
public class TiangongServerHttpResponse implements ServerHttpResponse {

    private final HttpHeaders headers = new HttpHeaders();
    private final ByteArrayOutputStream body = new ByteArrayOutputStream();
    private HttpStatusCode statusCode;

    @Override
    public void setStatusCode(HttpStatusCode status) {
        this.statusCode = status;
    }

    @Override
    public HttpHeaders getHeaders() {
        return headers;
    }

    @Override
    public OutputStream getBody() {
        return body;
    }

    @Override
    public void flush() {
        // Nothing is sent from here
    }

    @Override
    public void close() {
        // Nothing is sent from here
    }
}
