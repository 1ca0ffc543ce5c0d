import java.io.IOException;
import java.io.InputStream;

// Returns every byte of the wrapped stream with all bits inverted.
public final class InvertingInputStream extends InputStream
{
  private final InputStream source;

  public InvertingInputStream(InputStream in)
  {
    source = in;
  }

  public final int read()
    throws IOException
  {
    if (source == null) return -1;
    int i = source.read();
    if (i == -1) return -1;
    // Keeps the result in 0 to 255, so it never equals the -1 end marker; 0x0F becomes 0xF0.
    return (i ^ 0xFFFFFFFF) & 0xFF;
  }

  public final int read(byte[] buf, int off, int len)
    throws IOException
  {
    if (buf == null) throw new NullPointerException();
    // Written as off <= length - len, so off + len cannot overflow.
    if ((off >= 0) && (len >= 0) && (off <= buf.length - len)) {
      if (len == 0) {
        return 0;
      }

      // A null source reads as end of stream. As in read(), errors from the source propagate.
      if (source == null) return -1;
      int bytesRead = source.read(buf, off, len);
      if (bytesRead == -1) return -1;
      for (int i = 0; i < bytesRead; i++) {
        buf[(off + i)] = ((byte)((buf[(off + i)] ^ 0xFFFFFFFF) & 0xFF));
      }
      return bytesRead;
    }

    throw new IndexOutOfBoundsException();
  }

  public final void close() throws IOException
  {
    if (source != null) source.close();
  }
}
