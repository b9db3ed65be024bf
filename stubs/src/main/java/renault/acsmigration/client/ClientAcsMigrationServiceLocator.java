/*
 * Stand-in for the ACS migration web service's client locator, which no registry serves. Written
 * from its caller in imsico (WSProxy): it hands out a port bound to the given URL.
 */
package renault.acsmigration.client;

import java.net.URL;

public class ClientAcsMigrationServiceLocator {

    public ClientAcsMigration getClientAcsMigration(URL portAddress) {
        return new ClientAcsMigrationPort(portAddress);
    }
}
