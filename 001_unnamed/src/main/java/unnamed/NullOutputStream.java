/*
 * An output stream that drops every byte. All three write forms do nothing, and one shared
 * instance is kept.
 */
package unnamed;

import java.io.OutputStream;

public final class NullOutputStream extends OutputStream {
   public static final NullOutputStream instance = new NullOutputStream();
   @Override
   public final void write(final byte[] b, final int off, final int len) {
   }

   @Override
   public final void write(final int b) {
   }

   @Override
   public final void write(final byte[] b) {
   }
}
