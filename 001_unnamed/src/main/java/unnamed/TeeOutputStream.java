/*
 * Copies every write, flush and close to two streams, always first and then second.
 */
package unnamed;

import java.io.IOException;
import java.io.OutputStream;

public final class TeeOutputStream extends OutputStream {
  private final OutputStream first;
  private final OutputStream second;

  public TeeOutputStream(OutputStream first, OutputStream second) {
    this.first = first;
    this.second = second;
  }

  @Override
  public final void write(byte[] buffer, int offset, int count) throws IOException {
    // If the first stream throws, the second is not written.
    first.write(buffer, offset, count);
    second.write(buffer, offset, count);
  }

  @Override
  public final void write(int oneByte) throws IOException {
    first.write(oneByte);
    second.write(oneByte);
  }

  @Override
  public final void write(byte[] buffer) throws IOException {
    first.write(buffer);
    second.write(buffer);
  }

  @Override
  public final void close() throws IOException {
    // The finally closes the second stream even when closing the first throws; if both throw, the
    // second's exception propagates.
    try {
      first.close();
    } finally {
      second.close();
    }
  }

  @Override
  public final void flush() throws IOException {
    first.flush();
    second.flush();
  }
}
