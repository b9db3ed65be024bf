/*
 * Starts an IMS server and an ACS migration server on free ports, rewrites the example's
 * configuration so that its ports 9999 and 9998 point at them, and deploys target/example.war into
 * embedded TomEE. The tests then fetch the JSP pages over HTTP and compare each trimmed body. Each
 * server's seen list records what each call carried, so the tests check both the page output and
 * the service and user that reached the back end. Both tests share the one container and the two
 * servers, which are started once for the class.
 */
package renault.imsico.example;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.net.URI;
import java.net.URLEncoder;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;

import org.apache.tomee.embedded.Configuration;
import org.apache.tomee.embedded.Container;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import standin.AcsMigrationServer;
import standin.ImsServer;

/**
 * The packaged example in embedded TomEE, its configuration pointed at the two stand-ins started
 * here on free ports: each page through its path (LocalProxyCallTag; RemoteProxyCallTag,
 * RemoteProxy and the ImsIco EJB; WSProxy).
 */
public class ExampleIT {
    private static ImsServer ims;
    private static AcsMigrationServer acs;
    private static Container tomee;

    @BeforeClass
    public static void start() throws Exception {
        // Port 0 asks for any free port; the port actually taken is read back through getPort when
        // the configuration is rewritten.
        ims = new ImsServer(0, "IMSA", "ORD001");
        acs = new AcsMigrationServer(0, "ORD001");
        // The rewritten copy goes under target, so the source configuration stays unchanged. The
        // replace is plain text, so any other 9999 or 9998 in the file would change too.
        Path config = Path.of("target/it-imsico-service-config.xml");
        Files.writeString(config, Files.readString(Path.of("src/main/resources/imsico-service-config.xml"))
            .replace("9999", "" + ims.getPort()).replace("9998", "" + acs.getPort()));
        // Set before deploy so that the deployed application can find the rewritten file through
        // this property.
        System.setProperty("imsico.configuration", config.toAbsolutePath().toString());
        System.setProperty("tomee.serialization.class.blacklist", "-");
        // A random HTTP port keeps runs from clashing on a fixed one; get reads the chosen port
        // back from the configuration.
        tomee = new Container(new Configuration().randomHttpPort().property("connector.attributes.address", "localhost"));
        tomee.deploy("example", new File("target/example.war"));
    }

    @AfterClass
    public static void stop() throws Exception {
        // The container closes first, so deployed code stops calling the servers before they shut
        // down.
        tomee.close();
        ims.close();
        acs.close();
    }

    private static String get(String page, String service, String data) throws Exception {
        // The credentials are fixed. Only data is URL-encoded, so page and service must already be
        // URL-safe.
        URI uri = URI.create("http://localhost:" + tomee.getConfiguration().getHttpPort() + "/example/" + page
            + "?user=alice&password=secret&service=" + service + "&data=" + URLEncoder.encode(data, StandardCharsets.UTF_8));
        // The body is trimmed so that whitespace the JSP emits around its output does not affect
        // the comparison.
        return HttpClient.newHttpClient().send(HttpRequest.newBuilder(uri).build(), HttpResponse.BodyHandlers.ofString())
            .body().trim();
    }

    @Test
    public void eachPathAnswersWithTheDataItSent() throws Exception {
        assertEquals("response: through the tag", get("local.jsp", "ORDERS", "through the tag"));
        assertEquals("response: through the bean", get("remote.jsp", "ORDERS", "through the bean"));
        // local.jsp and remote.jsp both reach the one IMS server, so exactly two seen lines name
        // ORD001 and alice. The pages ask for ORDERS, so the configuration maps ORDERS to ORD001.
        assertEquals(2, ims.seen.stream().filter(line -> line.contains("service=ORD001 user=alice")).count());
        assertEquals("response: through the web service", get("ws.jsp", "ORDERS", "through the web service"));
        // ws.jsp goes to the ACS server instead; seen is the assertion message, so a failure shows
        // what arrived.
        assertTrue(acs.seen.toString(), acs.seen.get(0).contains("service=ORD001 user=alice"));
    }

    @Test
    public void aServiceMissingFromTheConfigurationShowsItsError() throws Exception {
        assertEquals("error: Service [NOPE] not found in configuration file", get("local.jsp", "NOPE", "x"));
        // The remote path words its message differently from the two others, so each page is
        // checked against its own text.
        assertEquals("error: service definition [name=NOPE] not found in configuration file", get("remote.jsp", "NOPE", "x"));
        assertEquals("error: Service [NOPE] not found in configuration file", get("ws.jsp", "NOPE", "x"));
    }
}
