/*
 * A plain stand-in for the ACS migration web service, which can't be had here. It answers the
 * SOAP requests of the client stand-in (renault.acsmigration.client) at
 * /acs/services/ClientAcsMigration and refuses a request without credentials. It reads the
 * 32-character ACS header (type 2, service 8, length 6, user 8, filler 8) and the data behind it.
 * A service it serves gets a 32-character header followed by the data echoed; any other service
 * gets a SOAP fault naming it. It prints one line for each call.
 *
 *   java -cp stubs/target/classes standin.AcsMigrationServer <port> <service>...
 */
package standin;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.NodeList;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

public class AcsMigrationServer {
    public static final String PATH = "/acs/services/ClientAcsMigration";

    private final HttpServer server;
    private final List<String> services;
    /** the lines printed so far, one for each call */
    public final List<String> seen = new CopyOnWriteArrayList<>();

    public AcsMigrationServer(int port, String... services) throws IOException {
        this.services = Arrays.asList(services);
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext(PATH, this::handle);
        server.start();
    }

    public int getPort() {
        return server.getAddress().getPort();
    }

    public void close() {
        server.stop(0);
    }

    private void handle(HttpExchange exchange) throws IOException {
        try {
            if (exchange.getRequestHeaders().getFirst("Authorization") == null) {
                log("refused: no credentials");
                exchange.getResponseHeaders().add("WWW-Authenticate", "Basic realm=\"acs\"");
                exchange.sendResponseHeaders(401, -1);
                return;
            }
            DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
            factory.setNamespaceAware(true);
            Document doc = factory.newDocumentBuilder().parse(exchange.getRequestBody());
            String uap = text(doc, "uap");
            String request = text(doc, "request");
            String service = request.substring(2, 10).trim();
            String user = request.substring(16, 24).trim();
            String data = request.substring(32);
            log("uap=" + uap + " tran=" + text(doc, "tranName") + " env=" + text(doc, "env") + " service=" + service
                + " user=" + user + " chars=" + data.length());
            if (services.contains(service)) {
                String header = String.format("01%-8s%06d%-8s%8s", service, data.length(), user, "");
                reply(exchange, 200, "<acs:executeSecureWEncodingResponse xmlns:acs=\"urn:ClientAcsMigration\"><return>"
                    + escape(header + data) + "</return></acs:executeSecureWEncodingResponse>");
            } else {
                reply(exchange, 500, "<soapenv:Fault><faultcode>soapenv:Server</faultcode><faultstring>"
                    + escape("service [" + service + "] is not served by this web service") + "</faultstring></soapenv:Fault>");
            }
        } catch (Exception e) {
            log("bad request: " + e);
            reply(exchange, 500, "<soapenv:Fault><faultcode>soapenv:Client</faultcode><faultstring>"
                + escape("bad request: " + e) + "</faultstring></soapenv:Fault>");
        } finally {
            exchange.close();
        }
    }

    private static String text(Document doc, String name) {
        NodeList found = doc.getElementsByTagName(name);
        return found.getLength() == 0 ? null : found.item(0).getTextContent();
    }

    private static String escape(String text) {
        return text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
    }

    private static void reply(HttpExchange exchange, int status, String body) throws IOException {
        byte[] bytes = ("<soapenv:Envelope xmlns:soapenv=\"http://schemas.xmlsoap.org/soap/envelope/\"><soapenv:Body>"
            + body + "</soapenv:Body></soapenv:Envelope>").getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().add("Content-Type", "text/xml; charset=utf-8");
        exchange.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    private void log(String line) {
        seen.add(line);
        System.out.println("ACS " + line);
    }

    public static void main(String[] args) throws IOException {
        if (args.length < 1) {
            System.err.println("usage: standin.AcsMigrationServer <port> <service>...");
            System.exit(2);
        }
        AcsMigrationServer server = new AcsMigrationServer(Integer.parseInt(args[0]), Arrays.copyOfRange(args, 1, args.length));
        System.out.println("ACS migration stand-in listening on http://localhost:" + server.getPort() + PATH
            + ", services " + server.services);
    }
}
