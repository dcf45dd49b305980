/*
 * Adapts servlet writes to a Netty ByteBuf: each write call appends its bytes to the buffer at
 * once, and sending them is left to whoever holds that buffer.
 */
package tech.evronor.nif.support.tiangong.servlet;

import io.netty.buffer.ByteBuf;

import jakarta.servlet.ServletOutputStream;
import jakarta.servlet.WriteListener;

import java.io.IOException;

/**
 * 写入响应缓冲区的 ServletOutputStream：所有字节追加到给定的 ByteBuf，
 * 由响应在 flush()/finish() 时发送。
 */
public class TiangongServletOutputStream extends ServletOutputStream {

    /**
     * Owned by the caller, which reads it to send; this stream only appends to it.
     */
    private final ByteBuf buffer;

    public TiangongServletOutputStream(ByteBuf buffer) {
        this.buffer = buffer;
    }

    @Override
    public void write(int b) throws IOException {
        buffer.writeByte(b);
    }

    @Override
    public void write(byte[] b, int off, int len) throws IOException {
        buffer.writeBytes(b, off, len);
    }

    @Override
    public boolean isReady() {
        // Always ready, because an append to the buffer finishes at once and never waits on the
        // network.
        return true;
    }

    @Override
    public void setWriteListener(WriteListener writeListener) {
        // Writes are buffered synchronously; the listener is not used
    }
}
