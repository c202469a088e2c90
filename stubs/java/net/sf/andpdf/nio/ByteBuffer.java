package net.sf.andpdf.nio;

/**
 * Stand-in for the PDF renderer library's buffer wrapper (only the factory PdfOpener calls): it
 * wraps a java.nio.ByteBuffer.
 */
public class ByteBuffer {
    private final java.nio.ByteBuffer buffer;

    private ByteBuffer(java.nio.ByteBuffer buffer) {
        this.buffer = buffer;
    }

    public static ByteBuffer NEW(java.nio.ByteBuffer buffer) {
        return new ByteBuffer(buffer);
    }
}
