import static org.junit.Assert.assertEquals;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.Arrays;
import java.util.Vector;

import org.junit.Test;

/** NetClient.request, and the room screens and table that use it, against a loopback server. */
public class NetClientTest {

    private ServerSocket server;
    private final Vector<String> seen = new Vector<String>();

    /**
     * Listens on the address the code names and answers each framed request with "ok|é"; a
     * request "cut" gets a reply that stops short and "silent" none, and both close the connection.
     */
    private void serve() throws Exception {
        // Port 30000 on loopback must match the address NetClient connects to, or every request
        // below gets "".
        server = new ServerSocket(30000, 5, InetAddress.getByName("127.0.0.1"));
        Thread peer = new Thread() {
            public void run() {
                try {
                    while (true) {
                        Socket socket = server.accept();
                        DataInputStream in = new DataInputStream(socket.getInputStream());
                        DataOutputStream out = new DataOutputStream(socket.getOutputStream());
                        byte[] type = new byte[4];
                        // A request frame is a 4-byte type, a 4-byte big-endian length and that
                        // many UTF-8 bytes. A reply is a length followed by its bytes.
                        while (in.read(type) == 4) {
                            byte[] text = new byte[in.readInt()];
                            in.readFully(text);
                            String request = new String(text, "UTF-8");
                            seen.add(new String(type, "ISO-8859-1") + request);
                            if (request.equals("cut")) {
                                // The reply announces 10 bytes but sends 3 before the connection
                                // closes, so the client meets the end of the stream partway
                                // through the reply.
                                out.writeInt(10);
                                out.write(new byte[3]);
                            }
                            if (request.equals("cut") || request.equals("silent")) {
                                break;
                            }
                            // In UTF-8, "é" takes two bytes, so the length sent is 5, not 4.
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
        // With nothing listening yet, the connection fails and the result is "".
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
        // Every request arrives with the type "req\0", including those that got no reply. The
        // non-ASCII text arrives unchanged.
        assertEquals(Arrays.asList("req\0" + "10&1|Ünï", "req\0cut", "req\0silent", "req\0again"), seen);
    }

    @Test(timeout = 60000)
    public void theRoomScreensAndTheTableSendWhatTheyBuildAndAReplyWaitsForTheEffect() throws Exception {
        Host host = Host.start();
        serve();
        try {
            Object settings = host.game("settings");
            ((Vector) Host.get(settings, "options")).addElement("room1");
            Object loop = host.game("loop");
            // entering the join screen sends the join request; once connected, the selection goes
            // out once
            Host.call(host.canvas, "sendRoomRequest");
            Host.set(settings, "netState", 3);
            Host.call(loop, "sendSelection");
            // The second call must send nothing, since only one "7&room1" is expected.
            Host.call(loop, "sendSelection");
            // on a connected table after joining, the turn list goes out
            Object table = host.type("BattleData").newInstance();
            Host.call(table, "startRound", 0, 0);
            Host.call(table, "update");
            Host.call(table, "update");
            Host.set(table, "actionState", -1);
            Host.set(host.game, "renderer", table);
            Host.set(settings, "connected", true);
            Host.set(settings, "nameSent", true);
            Host.call(loop, "updateBattle");
            int turn = ((Number) host.getStatic("BattleData", "logCounter")).intValue();
            // The expected turn list is "10&" and the count, then each of the first count log
            // entries, each led by '|'.
            StringBuffer list = new StringBuffer("req\0" + "10&" + turn);
            for (int i = 0; i < turn; i++) {
                list.append('|').append(((Vector<?>) Host.get(table, "logEntries")).elementAt(i));
            }
            assertEquals(Arrays.asList("req\0" + "6&room1", "req\0" + "7&room1", list.toString()), seen);
            // another player's discard for this turn waits while a pung is shown, and is taken once
            // the pung has cleared
            Host.set(table, "lastKind", 1);
            Vector<?> incoming = (Vector<?>) Host.get(settings, "incoming");
            int discard = ((Vector<?>) Host.get(table, "pendingActions")).size() - 1;
            ((Vector) incoming).addElement(turn + "&&2&&0&&" + discard);
            // The message must leave the queue within 500 frames.
            for (int frame = 0; frame < 500 && incoming.size() > 0; frame++) {
                Host.call(loop, "updateBattle");
            }
            assertEquals(0, incoming.size());
            assertEquals(1, Host.get(table, "deadWallIndex"));
        } finally {
            server.close();
        }
    }
}
