/*
 * Wraps a response body and reports how many of its bytes have been read.
 */
package com.ol.apisdk;

import java.io.IOException;

import okhttp3.MediaType;
import okhttp3.ResponseBody;
import okio.Buffer;
import okio.BufferedSource;
import okio.ForwardingSource;
import okio.Okio;

/**
 * Wraps a response body, passing its media type and length through unchanged. As the caller reads
 * its source, it reports the running total of bytes read, with the total length, to a listener of
 * the same type that CountingRequestBody uses.
 */
public class CountingResponseBody extends ResponseBody {
    private final ResponseBody delegate;
    private final CountingRequestBody.Listener listener;
    /**
     * Built on the first source() call and reused, so repeated calls share one count and one
     * underlying stream.
     */
    private BufferedSource source;

    public CountingResponseBody(ResponseBody delegate, CountingRequestBody.Listener listener) {
        this.delegate = delegate;
        this.listener = listener;
    }

    @Override
    public MediaType contentType() {
        return delegate.contentType();
    }

    @Override
    public long contentLength() {
        return delegate.contentLength();
    }

    @Override
    public BufferedSource source() {
        if (source == null) {
            // Captured once; it is -1 when the delegate's length is unknown.
            final long contentLength = contentLength();
            source = Okio.buffer(new ForwardingSource(delegate.source()) {
                private long bytesRead = 0;

                @Override
                public long read(Buffer sink, long byteCount) throws IOException {
                    long read = super.read(sink, byteCount);
                    // -1 marks the end of the stream; it is neither counted nor reported, so the
                    // last report holds the final total.
                    if (read != -1) {
                        bytesRead += read;
                        listener.onRequestProgress(bytesRead, contentLength);
                    }
                    return read;
                }
            });
        }
        return source;
    }
}
