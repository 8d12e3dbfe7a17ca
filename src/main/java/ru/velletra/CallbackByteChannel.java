/*
 * Forwards each read to the wrapped channel, and after any read that returned bytes it passes the
 * running percentage and itself to the delegate. isOpen and close go straight to the wrapped
 * channel.
 */
package ru.velletra;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.channels.ReadableByteChannel;

/**
 * Wraps a download channel and reports the percentage read so far (0..100 of expectedSize) to the
 * ProgressCallBack after every read.
 */
public class CallbackByteChannel implements ReadableByteChannel {
    private final ReadableByteChannel channel;
    private final long expectedSize;
    private final ProgressCallBack delegate;
    /**
     * Running total of bytes read across all calls; it is never reset.
     */
    private long sizeRead = 0;

    public CallbackByteChannel(ReadableByteChannel channel, long expectedSize, ProgressCallBack delegate) {
        this.channel = channel;
        this.expectedSize = expectedSize;
        this.delegate = delegate;
    }

    @Override
    public int read(ByteBuffer dst) throws IOException {
        int n = channel.read(dst);
        if (n > 0) {
            sizeRead += n;
            // An expectedSize of 0 or less reports -1.0; otherwise, for example, 512 of 2048 bytes
            // gives 25.0. A read that returns 0 or -1 reports nothing.
            delegate.callback(this, expectedSize > 0 ? sizeRead * 100.0 / expectedSize : -1.0);
        }
        return n;
    }

    @Override
    public boolean isOpen() {
        return channel.isOpen();
    }

    @Override
    public void close() throws IOException {
        channel.close();
    }
}
