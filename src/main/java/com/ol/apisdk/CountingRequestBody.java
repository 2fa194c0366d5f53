/*
 * Wraps a request body and reports how many of its bytes have been written.
 */
package com.ol.apisdk;

import java.io.IOException;

import okhttp3.MediaType;
import okhttp3.RequestBody;
import okio.Buffer;
import okio.BufferedSink;
import okio.ForwardingSink;
import okio.Okio;

/**
 * Wraps another OkHttp request body, passing its media type and length through unchanged, and
 * while writing it counts the bytes that reach the real sink, reporting the running total and the
 * total length to the listener after each write. The listener runs on whichever thread writes the
 * body.
 */
public class CountingRequestBody extends RequestBody {
    public interface Listener {
        void onRequestProgress(long bytesWritten, long contentLength);
    }

    private final RequestBody delegate;
    private final Listener listener;

    public CountingRequestBody(RequestBody delegate, Listener listener) {
        this.delegate = delegate;
        this.listener = listener;
    }

    @Override
    public MediaType contentType() {
        return delegate.contentType();
    }

    @Override
    public long contentLength() throws IOException {
        return delegate.contentLength();
    }

    @Override
    public void writeTo(BufferedSink sink) throws IOException {
        // Read once before writing; OkHttp uses -1 here when the delegate does not know its
        // length.
        final long contentLength = contentLength();
        BufferedSink counting = Okio.buffer(new ForwardingSink(sink) {
            private long bytesWritten = 0;

            @Override
            public void write(Buffer source, long byteCount) throws IOException {
                super.write(source, byteCount);
                // The count grows only after the bytes are handed on, so writes of 8192 and then
                // 100 bytes report 8192 and then 8292.
                bytesWritten += byteCount;
                listener.onRequestProgress(bytesWritten, contentLength);
            }
        });
        delegate.writeTo(counting);
        // The buffered wrapper holds bytes until it is flushed; without this flush the tail of the
        // body could miss the sink, and the final progress call would not fire.
        counting.flush();
    }
}
