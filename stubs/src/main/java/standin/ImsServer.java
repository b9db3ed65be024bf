/*
 * A plain stand-in for the IMS server (IMS Connect), which can't be had here. It speaks the frame
 * protocol of the IMS connector stand-in (com.ibm.connector2.ims.ico.IMSConnection) and reads the
 * IMS input message that cmetool.runtime.ImsRecord writes. A service it serves answers return
 * code 0 with the request data echoed back; any other service answers return code 4 and a reason
 * naming it. It prints one line for each message.
 *
 *   java -cp stubs/target/classes standin.ImsServer <port> <datastore> <service>...
 */
package standin;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.EOFException;
import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class ImsServer {
    private static final String IMS_ENCODING = "Cp297";

    private final ServerSocket serverSocket;
    private final String datastore;
    private final List<String> services;
    /** the lines printed so far, one for each message */
    public final List<String> seen = new CopyOnWriteArrayList<>();

    public ImsServer(int port, String datastore, String... services) throws IOException {
        this.serverSocket = new ServerSocket(port, 50, InetAddress.getLoopbackAddress());
        this.datastore = datastore;
        this.services = Arrays.asList(services);
        Thread acceptor = new Thread(this::accept, "ims-stand-in");
        acceptor.setDaemon(true);
        acceptor.start();
    }

    public int getPort() {
        return serverSocket.getLocalPort();
    }

    public void close() throws IOException {
        serverSocket.close();
    }

    private void accept() {
        while (!serverSocket.isClosed()) {
            try {
                Socket socket = serverSocket.accept();
                Thread worker = new Thread(() -> serve(socket), "ims-stand-in-connection");
                worker.setDaemon(true);
                worker.start();
            } catch (IOException e) {
                // closed
            }
        }
    }

    private void serve(Socket socket) {
        try (Socket s = socket) {
            DataInputStream in = new DataInputStream(s.getInputStream());
            DataOutputStream out = new DataOutputStream(s.getOutputStream());
            while (true) {
                String store;
                try {
                    store = in.readUTF();
                } catch (EOFException e) {
                    return;
                }
                String user = in.readUTF();
                in.readUTF(); // password
                byte[] message = new byte[in.readInt()];
                in.readFully(message);
                if (!datastore.equals(store)) {
                    log("datastore=" + store + " refused: unknown datastore");
                    out.writeUTF("datastore [" + store + "] not found");
                    out.flush();
                    continue;
                }
                // LL ZZ, then transaction code, service and user, 8 characters each
                String tran = new String(message, 4, 8, IMS_ENCODING).trim();
                String service = new String(message, 12, 8, IMS_ENCODING).trim();
                byte[] data = Arrays.copyOfRange(message, 28, message.length);
                log("datastore=" + store + " tran=" + tran + " service=" + service + " user=" + user
                    + " bytes=" + data.length);
                boolean served = services.contains(service);
                out.writeUTF("");
                writeReply(out, served ? 0 : 4,
                    served ? "" : "service [" + service + "] is not served by this IMS",
                    served ? data : new byte[0]);
            }
        } catch (IOException e) {
            log("connection ended: " + e);
        }
    }

    private static void writeReply(DataOutputStream out, int rc, String reason, byte[] data) throws IOException {
        byte[] text = reason.getBytes(IMS_ENCODING);
        ByteArrayOutputStream reply = new ByteArrayOutputStream();
        DataOutputStream body = new DataOutputStream(reply);
        body.writeShort(2 + 2 + 4 + 2 + text.length + data.length);
        body.writeShort(0);
        body.writeInt(rc);
        body.writeShort(text.length);
        body.write(text);
        body.write(data);
        out.writeInt(reply.size());
        reply.writeTo(out);
        out.flush();
    }

    private void log(String line) {
        seen.add(line);
        System.out.println("IMS " + line);
    }

    public static void main(String[] args) throws Exception {
        if (args.length < 2) {
            System.err.println("usage: standin.ImsServer <port> <datastore> <service>...");
            System.exit(2);
        }
        ImsServer server = new ImsServer(Integer.parseInt(args[0]), args[1],
            Arrays.copyOfRange(args, 2, args.length));
        System.out.println("IMS stand-in listening on port " + server.getPort() + ", datastore " + args[1]
            + ", services " + Collections.unmodifiableList(server.services));
        Thread.currentThread().join();
    }
}
