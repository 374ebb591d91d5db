package okhttp3;

import java.io.Closeable;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Reader;
import java.nio.charset.Charset;

import javax.annotation.Nullable;

import okhttp3.internal.Util;
import okio.Buffer;
import okio.BufferedSource;

public abstract class ResponseBody implements Closeable {
  /**
   * Multiple calls to {@link #charStream()} must return the same instance.
   */
  private @Nullable Reader reader;

  public abstract @Nullable MediaType contentType();

  public abstract long contentLength();

  public abstract BufferedSource source();

  /**
   * Returns the response as a character stream decoded with the charset
   * of the Content-Type header. If that header is either absent or lacks a
   * charset, this will attempt to decode the response body as UTF-8.
   */
  public final Reader charStream() {
    Reader r = reader;
    // Created lazily and cached, so every call returns the same reader over the one source.
    return r != null ? r : (reader = new SourceReader(source(), charset()));
  }

  /**
   * Returns the response as a string decoded with the charset of the
   * Content-Type header. If that header is either absent or lacks a charset,
   * this will attempt to decode the response body as UTF-8.
   *
   * <p>This method loads entire response body into memory.
   */
  public final String string() throws IOException {
    BufferedSource source = source();
    try {
      // A byte order mark at the start of the body overrides the declared charset.
      Charset charset = Util.bomAwareCharset(source, charset());
      return source.readString(charset);
    } finally {
      // The source is closed even on failure, so the body can be read only once.
      Util.closeQuietly(source);
    }
  }

  private Charset charset() {
    MediaType contentType = contentType();
    // UTF-8 is used when there is no content type or it names no charset.
    return contentType != null ? contentType.charset(Util.UTF_8) : Util.UTF_8;
  }

  @Override public void close() {
    Util.closeQuietly(source());
  }

  /**
   * Returns a new response body that transmits {@code content}. If {@code contentType} is
   * non-null and lacks a charset, this will use UTF-8.
   */
  public static ResponseBody create(@Nullable MediaType contentType, String content) {
    Charset charset = Util.UTF_8;
    if (contentType != null) {
      // A declared charset is used to encode the content; without one the type is rewritten to
      // state utf-8 so it matches the bytes.
      charset = contentType.charset();
      if (charset == null) {
        charset = Util.UTF_8;
        contentType = MediaType.parse(contentType + "; charset=utf-8");
      }
    }
    Buffer buffer = new Buffer().writeString(content, charset);
    // The length is the encoded byte count, not the character count.
    return create(contentType, buffer.size(), buffer);
  }

  /** Returns a new response body that transmits {@code content}. */
  public static ResponseBody create(@Nullable MediaType contentType, byte[] content) {
    Buffer buffer = new Buffer().write(content);
    // content must be non-null, since its length is read here.
    return create(contentType, content.length, buffer);
  }

  /** Returns a new response body that transmits {@code content}. */
  public static ResponseBody create(
      final @Nullable MediaType contentType, final long contentLength, final BufferedSource source) {
    // contentType may be null, but a body always needs a source.
    if (source == null) throw new NullPointerException("source == null");
    return new ResponseBody() {
      @Override public @Nullable MediaType contentType() {
        return contentType;
      }

      @Override public long contentLength() {
        return contentLength;
      }

      @Override public BufferedSource source() {
        return source;
      }
    };
  }

  /**
   * Adapts {@code source} as a {@link Reader}, using the detected charset of the source or the
   * given charset.
   */
  static final class SourceReader extends Reader {
    private final BufferedSource source;
    private final Charset charset;
    private boolean closed;
    private @Nullable Reader delegate;

    SourceReader(BufferedSource source, Charset charset) {
      this.source = source;
      this.charset = charset;
    }

    @Override public int read(char[] cbuf, int off, int len) throws IOException {
      // Reading after close fails instead of reaching a closed source.
      if (closed) throw new IOException("Stream closed");

      Reader delegate = this.delegate;
      if (delegate == null) {
        // The charset is decided on the first read, after checking the source for a byte order
        // mark.
        Charset charset = Util.bomAwareCharset(source, this.charset);
        delegate = this.delegate = new InputStreamReader(source.inputStream(), charset);
      }
      return delegate.read(cbuf, off, len);
    }

    @Override public void close() throws IOException {
      closed = true;
      // Closing the delegate also closes the source beneath it; without one, the source is closed
      // directly.
      if (delegate != null) {
        delegate.close();
      } else {
        source.close();
      }
    }
  }
}
