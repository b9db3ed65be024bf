/*
 * Stand-in for the ACS migration web service's client port, which no registry serves. Written
 * from its caller in imsico (WSProxy).
 */
package renault.acsmigration.client;

import java.rmi.Remote;
import java.rmi.RemoteException;

public interface ClientAcsMigration extends Remote {

    /** Runs the ACS request string for the given application (uap) and returns the reply string. */
    String executeSecureWEncoding(String uap, String mode, String tranName, String option, String request,
        String env, String encoding) throws RemoteException;
}
