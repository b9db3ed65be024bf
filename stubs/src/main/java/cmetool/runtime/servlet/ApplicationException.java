/*
 * Stand-in for the cmetool runtime's ApplicationException, which no registry serves: the checked
 * exception through which the proxies report a failed call.
 */
package cmetool.runtime.servlet;

public class ApplicationException extends Exception {
    public ApplicationException(String message) {
        super(message);
    }
}
