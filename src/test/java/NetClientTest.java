import static org.junit.Assert.assertEquals;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.Arrays;
import java.util.Vector;

import org.junit.Test;

/** NetClient.request against a loopback server. */
public class NetClientTest {

    private ServerSocket server;
    private final Vector<String> seen = new Vector<String>();

    /**
     * Listens on the address the code names and answers each framed request with "ok|é"; a
     * request "cut" gets a reply that stops short and "silent" none, and both close the connection.
     */
    private void serve() throws Exception {
        server = new ServerSocket(30000, 5, InetAddress.getByName("127.0.0.1"));
        Thread peer = new Thread() {
            public void run() {
                try {
                    while (true) {
                        Socket socket = server.accept();
                        DataInputStream in = new DataInputStream(socket.getInputStream());
                        DataOutputStream out = new DataOutputStream(socket.getOutputStream());
                        byte[] type = new byte[4];
                        while (in.read(type) == 4) {
                            byte[] text = new byte[in.readInt()];
                            in.readFully(text);
                            String request = new String(text, "UTF-8");
                            seen.add(new String(type, "ISO-8859-1") + request);
                            if (request.equals("cut")) {
                                out.writeInt(10);
                                out.write(new byte[3]);
                            }
                            if (request.equals("cut") || request.equals("silent")) {
                                break;
                            }
                            byte[] reply = "ok|é".getBytes("UTF-8");
                            out.writeInt(reply.length);
                            out.write(reply);
                            out.flush();
                        }
                        socket.close();
                    }
                } catch (Exception e) {
                    // the server was closed
                }
            }
        };
        peer.setDaemon(true);
        peer.start();
    }

    @Test(timeout = 60000)
    public void oneFramedRequestGetsItsReplyAndNothingWhenTheExchangeFails() throws Exception {
        assertEquals("", NetClient.request("6&1"));
        serve();
        try {
            assertEquals("ok|é", NetClient.request("10&1|Ünï"));
            // a reply cut short or missing gives nothing, and the next request connects again
            assertEquals("", NetClient.request("cut"));
            assertEquals("", NetClient.request("silent"));
            assertEquals("ok|é", NetClient.request("again"));
        } finally {
            server.close();
        }
        assertEquals(Arrays.asList("req\0" + "10&1|Ünï", "req\0cut", "req\0silent", "req\0again"), seen);
    }
}
