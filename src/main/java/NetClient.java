/*
 * Sends text requests to a local server over one socket and returns each reply as text, and holds
 * room data for the screens. request encodes the query as UTF-8, wraps it in a frame with a type
 * and length header, writes it, waits for a length-prefixed reply and decodes it. The socket and
 * its streams are static and shared. connect opens them only when none is open, they stay open
 * across requests, and any failure closes them so the next request reconnects. A failed exchange
 * yields an empty string, not an exception.
 */
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.io.Connector;
import javax.microedition.io.SocketConnection;

public final class NetClient {
  public static SocketConnection socket = null;
  public static InputStream input = null;
  public static OutputStream output = null;

  // The room state that the room screens read; nothing fills it from a server yet.
  public Hashtable players = new Hashtable();
  public Vector options = new Vector();
  public Vector incoming = new Vector();
  public boolean connected, waiting, canAct, nameSent, loaded;
  public int netState, sentCount;
  public long lastSendTime;
  public String outgoing, selectedPlayer, selectedA, selectedB;

  /**
   * Empties players and options; incoming is left as it is.
   */
  public void clearRooms() {
    players.clear();
    options.removeAllElements();
  }

  /**
   * Returns the decoded reply, or an empty string when the exchange failed.
   */
  public static String request(String sQuery) throws IOException {
    return requestText(sQuery);
  }

  /**
   * Uses the high bits of each lead byte to pick a sequence length, checks that enough
   * continuation bytes of the form 10xxxxxx follow, and appends the assembled character. A bad or
   * cut-off sequence appends a question mark and moves on by one byte. Null gives an empty string.
   */
  private static String decodeUtf8(byte[] buffer) {
    if (buffer == null)
      return "";
    
    StringBuffer sb = new StringBuffer();
    for (int i2 = 0; i2 < buffer.length; i2++) {
      // Bytes widen to int with sign extension, so a lead byte such as 0xC3 becomes -61. Masking
      // gives -64, which equals (byte) 0xC0, so these comparisons work on signed values.
      if ((buffer[i2] & ~0x7F) == 0) { // 1 byte
        char buf = (char) buffer[i2];
        String str2 = new Character(buf).toString();
        sb.append(str2);
      } else if ((buffer[i2] & ~0x1F) == (byte) 0xC0) { // 2 bytes
        if (buffer.length > i2 + 1 && (buffer[i2 + 1] & ~0x3F) == (byte) 0x80) {
          // For 0xC3 0xA9: 0x29 | (0x03 << 6) = 0xE9, the character é.
          char buf = (char) ((buffer[i2 + 1] & 0x3F) | (buffer[i2] & 0x1F) << 6);
          String str2 = new Character(buf).toString();
          sb.append(str2);
          i2++;
        } else
            sb.append("?");
      } else if ((buffer[i2] & ~0x0F) == (byte) 0xE0) { // 3 bytes
        if (buffer.length > i2 + 2 && (buffer[i2 + 1] & ~0x3F) == (byte) 0x80 && (buffer[i2 + 2] & ~0x3F) == (byte) 0x80) {
          char buf = (char) ((buffer[i2 + 2] & 0x3F) | (buffer[i2 + 1] & 0x3F) << 6 | (buffer[i2] & 0x0F) << 12);
          String str2 = new Character(buf).toString();
          sb.append(str2);
          i2 = i2 + 2;
        } else
          sb.append("?");
      } else if ((buffer[i2] & ~0x07) == (byte) 0xF0) { // 4 bytes
        if (buffer.length > i2 + 3 && (buffer[i2 + 1] & ~0x3F) == (byte) 0x80 && (buffer[i2 + 2] & ~0x3F) == (byte) 0x80 && (buffer[i2 + 3] & ~0x3F) == (byte) 0x80) {
          // Example F0 9F 98 80: code point 0x1F600 minus 0x10000 is 0xF600, giving 0xD800 | 0x3D
          // = 0xD83D and 0xDC00 | 0x200 = 0xDE00.
          int buf = ((buffer[i2 + 3] & 0x3F) | (buffer[i2 + 2] & 0x3F) << 6 | (buffer[i2 + 1] & 0x3F) << 12 | (buffer[i2] & 0x07) << 18) - 0x10000;
          // past the basic plane: a surrogate pair
          sb.append((char) (0xD800 | buf >> 10)).append((char) (0xDC00 | buf & 0x3FF));
          i2 = i2 + 3;
        } else
          sb.append("?");
      } else if ((buffer[i2] & ~0x03) == (byte) 0xF8) { // 5 bytes
        if (buffer.length > i2 + 4 && (buffer[i2 + 1] & ~0x3F) == (byte) 0x80 && (buffer[i2 + 2] & ~0x3F) == (byte) 0x80 && (buffer[i2 + 3] & ~0x3F) == (byte) 0x80 && (buffer[i2 + 4] & ~0x3F) == (byte) 0x80) {
          char buf = (char) ((buffer[i2 + 4] & 0x3F) | (buffer[i2 + 3] & 0x3F) << 6 | (buffer[i2 + 2] & 0x3F) << 12 | (buffer[i2 + 1] & 0x3F) << 18 | (buffer[i2] & 0x03) << 24);
          String str2 = new Character(buf).toString();
          sb.append(str2);
          i2 = i2 + 4;
        } else
          sb.append("?");
      } else if ((buffer[i2] & ~0x01) == (byte) 0xFC) { // 6 bytes
        if (buffer.length > i2 + 5 && (buffer[i2 + 1] & ~0x3F) == (byte) 0x80 && (buffer[i2 + 2] & ~0x3F) == (byte) 0x80 && (buffer[i2 + 3] & ~0x3F) == (byte) 0x80 && (buffer[i2 + 4] & ~0x3F) == (byte) 0x80 && (buffer[i2 + 5] & ~0x3F) == (byte) 0x80) {
          char buf = (char) ((buffer[i2 + 5] & 0x3F) | (buffer[i2 + 4] & 0x3F) << 6 | (buffer[i2 + 3] & 0x3F) << 12 | (buffer[i2 + 2] & 0x3F) << 18 | (buffer[i2 + 1] & 0x3F) << 24 | (buffer[i2] & 0x03) << 30);
          String str2 = new Character(buf).toString();
          sb.append(str2);
          i2 = i2 + 5;
        } else
          sb.append("?");
      } else
        sb.append("?");
    }
    return sb.toString();

  }

  /**
   * Encodes each char into one or more bytes according to its value range. It writes into a buffer
   * sized at six bytes per char, so no input can overflow it, then copies out only the i bytes
   * used. Null input returns null.
   */
  private static byte[] encodeUtf8(char[] buffer) {
    int i = 0;

    if (buffer == null)
      return null;
    
    byte[] bytes = new byte[buffer.length * 6];
    for (int i2 = 0; i2 < buffer.length; i2++) {
      if ((buffer[i2] >> 7) == 0) { // 1 byte
        bytes[i] = (byte) (buffer[i2] & 0x7F);
        i = i + 1;
      } else if ((buffer[i2] >> 11) == 0) { // 2 bytes
        // For é (0xE9): 0xC0 | 3 = 0xC3, then 0x80 | 0x29 = 0xA9.
        bytes[i] = (byte) (0xC0 | (buffer[i2] >> 6) & 0x1F);
        bytes[i + 1] = (byte) (0x80 | buffer[i2] & 0x3F);
        i = i + 2;
      } else if ((buffer[i2] >> 16) == 0) { // 3 bytes
        bytes[i] = (byte) (0xE0 | (buffer[i2] >> 12) & 0x0F);
        bytes[i + 1] = (byte) (0x80 | (buffer[i2] >> 6) & 0x3F);
        bytes[i + 2] = (byte) (0x80 | buffer[i2] & 0x3F);
        i = i + 3;
      } else if ((buffer[i2] >> 21) == 0) { // 4 bytes
        bytes[i] = (byte) (0xF0 | (buffer[i2] >> 18) & 0x07);
        bytes[i + 1] = (byte) (0x80 | (buffer[i2] >> 12) & 0x3F);
        bytes[i + 2] = (byte) (0x80 | (buffer[i2] >> 6) & 0x3F);
        bytes[i + 3] = (byte) (0x80 | buffer[i2] & 0x3F);
        i = i + 4;
      } else if ((buffer[i2] >> 26) == 0) { // 5 bytes
        bytes[i] = (byte) (0xF8 | (buffer[i2] >> 24) & 0x03);
        bytes[i + 1] = (byte) (0x80 | (buffer[i2] >> 18) & 0x3F);
        bytes[i + 2] = (byte) (0x80 | (buffer[i2] >> 12) & 0x3F);
        bytes[i + 3] = (byte) (0x80 | (buffer[i2] >> 6) & 0x3F);
        bytes[i + 4] = (byte) (0x80 | buffer[i2] & 0x3F);
        i = i + 5;
      } else if ((buffer[i2] >> 31) == 0) { // 6 bytes
        bytes[i] = (byte) (0xFC | (buffer[i2] >> 30) & 0x01);
        bytes[i + 1] = (byte) (0x80 | (buffer[i2] >> 24) & 0x3F);
        bytes[i + 2] = (byte) (0x80 | (buffer[i2] >> 18) & 0x3F);
        bytes[i + 3] = (byte) (0x80 | (buffer[i2] >> 12) & 0x3F);
        bytes[i + 4] = (byte) (0x80 | (buffer[i2] >> 6) & 0x3F);
        bytes[i + 5] = (byte) (0x80 | buffer[i2] & 0x3F);
        i = i + 6;
      }
    }
    byte[] newBytes = new byte[i];
    for (int i2 = 0; i2 < i; i2++)
      newBytes[i2] = bytes[i2];

    return newBytes;

  }
  
  
  /**
   * Sends one framed request and returns the reply payload; when the exchange fails (no server
   * listening included) it drops the connection and returns an empty array.
   */
  private static byte[] sendRequest(String sQuery) {
    byte[] bytes = new byte[0];
      System.out.println("Request:\n" + sQuery);
      try {
        connect();
        // If connect could not open the streams, output is still null and this throws, which the
        // catch below turns into an empty result.
        writeFrame("req", encodeUtf8(sQuery.toCharArray()), output);
        
        ByteArrayOutputStream os = new ByteArrayOutputStream();
        byte[] buffer = new byte[1024];    
        // Polls every 100 ms until reply bytes arrive; a server that closed the connection or
        // never answers shows no bytes either, so the wait ends as a failure after 10 seconds.
        long deadline = System.currentTimeMillis() + 10000;
        while (input.available() <= 0) {
          if (System.currentTimeMillis() > deadline)
            throw new IOException("no reply");
          try { Thread.sleep(100); } catch (Exception e) {}
        }
        // the reply starts with its big-endian payload length
        int i = (input.read() << 24) | (input.read() << 16) | (input.read() << 8) | input.read();

        int count = 0;
        // Reads in chunks of up to 1024 bytes until at least the announced length has arrived; the
        // 10 second limit covers only the wait for the first bytes.
        while (count < i) {
          int n = input.read(buffer, 0, buffer.length);
          os.write(buffer, 0, n);
          count += n;
        }
        bytes = os.toByteArray();

      }
      catch (Exception e) {
        // Dropping the streams makes the next request open a fresh connection. bytes is still the
        // empty array here, since it is set only after a full read.
        disconnect();
      }
    return bytes;
  }

  private static String requestText(String sQuery) {

    byte[] rc = sendRequest(sQuery);
    return decodeUtf8(rc);
  }


  private static void connect() {

    // Reuses an open socket. Errors are only printed, not thrown, so a failed open can leave some
    // of the three fields null.
    if (socket == null) {
      try {
        socket = (SocketConnection) Connector.open("socket://127.0.0.1:30000");
        input = socket.openInputStream();
        output = socket.openOutputStream();
      }
      catch (Exception e) {e.printStackTrace();}
    }
  }

  private static void disconnect() {

    // Each close is tried on its own so one failure does not stop the others, and each field is
    // nulled so connect opens anew.
    if (input != null)
      try { input.close(); } catch (Exception e) {/*ne pas propager*/};
    input = null;

    if (output != null)
      try { output.close(); } catch (Exception e) {/*ne pas propager*/};
    output = null;

    if (socket != null)
      try { socket.close(); } catch (Exception e) {/*ne pas propager*/};
    socket = null;

  }

  // header: up to 3 type characters, a zero byte, then the big-endian data length
  private static void writeFrame(String type, byte[] data, OutputStream dos) throws IOException {
    // For type req and 300 data bytes the header is r, e, q, 0, then 00 00 01 2C. A type shorter
    // than three characters leaves zero bytes in the unused places.
    byte[] intBuffer = new byte[8];
    
    for (int i = 0; i < type.length() && i < 3; i++ )
      intBuffer[i] = (byte) (type.charAt(i) & 0xFF);
    intBuffer[3] = (byte) 0;
    
    intBuffer[4] = (byte) ((data.length & (0xFF << 24)) >> 24);
    intBuffer[5] = (byte) ((data.length & (0xFF << 16)) >> 16);
    intBuffer[6] = (byte) ((data.length & (0xFF << 8)) >> 8);
    intBuffer[7] = (byte) ((data.length & (0xFF << 0)) >> 0);
    
    byte[] frame;
    ByteArrayOutputStream fos = new ByteArrayOutputStream();
    // Header and data are joined in memory so they go out in one write, and then flushed so the
    // frame is not left in the stream's buffer.
    fos.write(intBuffer);
    fos.write(data);
    frame = fos.toByteArray();

    dos.write(frame);
    dos.flush();
  }
}
