/*
 * Stand-in for the cmetool runtime's ApplicationRemoteException, which no registry serves: the
 * ImsIco EJB's application exception (a checked exception, not a RemoteException).
 */
package cmetool.runtime.servlet;

public class ApplicationRemoteException extends Exception {
    public ApplicationRemoteException(String message) {
        super(message);
    }
}
