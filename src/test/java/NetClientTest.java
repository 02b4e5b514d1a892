import static org.junit.Assert.assertEquals;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;

import org.junit.Test;

/** NetClient.request against a server this test opens on the loopback address it names. */
public class NetClientTest {

    @Test
    public void oneFramedRequestGetsItsReplyAndNothingWhenNoServerListens() throws Exception {
        assertEquals("", NetClient.request("6&1"));
        final ServerSocket server = new ServerSocket(30000, 1, InetAddress.getByName("127.0.0.1"));
        final String[] seen = new String[2];
        Thread peer = new Thread() {
            public void run() {
                try {
                    Socket socket = server.accept();
                    DataInputStream in = new DataInputStream(socket.getInputStream());
                    byte[] type = new byte[4];
                    in.readFully(type);
                    byte[] text = new byte[in.readInt()];
                    in.readFully(text);
                    seen[0] = new String(type, "ISO-8859-1");
                    seen[1] = new String(text, "UTF-8");
                    byte[] reply = "ok|é".getBytes("UTF-8");
                    DataOutputStream out = new DataOutputStream(socket.getOutputStream());
                    out.writeInt(reply.length);
                    out.write(reply);
                    out.flush();
                    socket.close();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        };
        peer.start();
        try {
            assertEquals("ok|é", NetClient.request("10&1|Ünï"));
        } finally {
            peer.join(5000);
            server.close();
        }
        assertEquals("req\0", seen[0]);
        assertEquals("10&1|Ünï", seen[1]);
    }
}
