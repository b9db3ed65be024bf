/*
 * Stand-in for the ACS migration web service's client port implementation, which no registry
 * serves. Written from its caller in imsico (WSProxy): each call posts a SOAP 1.1 request to the
 * port's URL, with the user and password as HTTP basic authentication and the stub's timeout as
 * connect and read timeout, and returns the reply's string or throws a fault's text.
 */
package renault.acsmigration.client;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.net.URL;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.rmi.RemoteException;
import java.time.Duration;
import java.util.Base64;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

import com.ibm.ws.webservices.engine.client.Stub;

class ClientAcsMigrationPort extends Stub implements ClientAcsMigration {
    static final String SOAP_NS = "http://schemas.xmlsoap.org/soap/envelope/";
    static final String ACS_NS = "urn:ClientAcsMigration";

    private final URL address;

    ClientAcsMigrationPort(URL address) {
        this.address = address;
    }

    public String executeSecureWEncoding(String uap, String mode, String tranName, String option, String request,
        String env, String encoding) throws RemoteException {
        try {
            Document doc = DocumentBuilderFactory.newInstance().newDocumentBuilder().newDocument();
            Element envelope = doc.createElementNS(SOAP_NS, "soapenv:Envelope");
            Element body = doc.createElementNS(SOAP_NS, "soapenv:Body");
            Element call = doc.createElementNS(ACS_NS, "acs:executeSecureWEncoding");
            doc.appendChild(envelope).appendChild(body).appendChild(call);
            String[] names = {"uap", "mode", "tranName", "option", "request", "env", "encoding"};
            String[] values = {uap, mode, tranName, option, request, env, encoding};
            for (int i = 0; i < names.length; i++) {
                if (values[i] != null) {
                    call.appendChild(doc.createElement(names[i])).setTextContent(values[i]);
                }
            }
            ByteArrayOutputStream xml = new ByteArrayOutputStream();
            TransformerFactory.newInstance().newTransformer().transform(new DOMSource(doc), new StreamResult(xml));

            HttpClient.Builder client = HttpClient.newBuilder().version(HttpClient.Version.HTTP_1_1);
            // The target URL is fixed when the port is built, and ENDPOINT_ADDRESS_PROPERTY set
            // through _setProperty is ignored. A JAX-RPC stub sends its calls to the address that
            // property holds.
            HttpRequest.Builder post = HttpRequest.newBuilder(address.toURI())
                .header("Content-Type", "text/xml; charset=utf-8")
                .header("SOAPAction", "\"\"")
                .POST(HttpRequest.BodyPublishers.ofByteArray(xml.toByteArray()));
            if (getTimeout() > 0) {
                client.connectTimeout(Duration.ofMillis(getTimeout()));
                post.timeout(Duration.ofMillis(getTimeout()));
            }
            Object user = _getProperty(USERNAME_PROPERTY);
            if (user != null) {
                String credentials = user + ":" + _getProperty(PASSWORD_PROPERTY);
                post.header("Authorization",
                    "Basic " + Base64.getEncoder().encodeToString(credentials.getBytes(StandardCharsets.UTF_8)));
            }
            HttpResponse<byte[]> reply = client.build().send(post.build(), HttpResponse.BodyHandlers.ofByteArray());

            Document answer = null;
            try {
                DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
                factory.setNamespaceAware(true);
                answer = factory.newDocumentBuilder().parse(new ByteArrayInputStream(reply.body()));
            } catch (Exception notXml) {
                throw new RemoteException("HTTP " + reply.statusCode() + " from " + address);
            }
            NodeList fault = answer.getElementsByTagName("faultstring");
            if (fault.getLength() > 0) {
                throw new RemoteException(fault.item(0).getTextContent());
            }
            NodeList result = answer.getElementsByTagName("return");
            if (result.getLength() == 0) {
                throw new RemoteException("no return in the reply from " + address);
            }
            return result.item(0).getTextContent();
        } catch (RemoteException e) {
            throw e;
        } catch (Exception e) {
            throw new RemoteException("call to " + address + " failed", e);
        }
    }
}
