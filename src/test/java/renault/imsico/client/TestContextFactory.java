/*
 * Installs itself through a system property as the JNDI initial context factory, so each new
 * InitialContext gets a Context proxy. That proxy's lookup reads the static BINDINGS map and
 * appends the name to LOOKUPS. Tests bind values before the code under test looks them up, then
 * read LOOKUPS.
 */
package renault.imsico.client;

import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;

import javax.naming.Context;
import javax.naming.NameNotFoundException;
import javax.naming.spi.InitialContextFactory;

/** A JNDI context over a map, that records each lookup; named in java.naming.factory.initial. */
public class TestContextFactory implements InitialContextFactory {
    /**
     * Static, so every context this factory makes sees the same bindings; tests overwrite or clear
     * them.
     */
    public static final Map<String, Object> BINDINGS = new HashMap<>();
    public static final List<String> LOOKUPS = new ArrayList<>();

    public static void install() {
        // Applies to every InitialContext created afterwards in the JVM that does not name its own
        // factory.
        System.setProperty(Context.INITIAL_CONTEXT_FACTORY, TestContextFactory.class.getName());
    }

    public Context getInitialContext(Hashtable<?, ?> environment) {
        return (Context) Proxy.newProxyInstance(getClass().getClassLoader(), new Class<?>[] {Context.class},
            (proxy, method, args) -> {
                if (method.getName().equals("lookup")) {
                    String name = args[0].toString();
                    LOOKUPS.add(name);
                    Object value = BINDINGS.get(name);
                    // A bound Exception is thrown instead of returned, so a test can make one
                    // lookup fail with an exception of its choosing.
                    if (value instanceof Exception) {
                        throw (Exception) value;
                    }
                    if (value == null) {
                        throw new NameNotFoundException(name);
                    }
                    return value;
                }
                // Every Context method other than lookup does nothing and returns null, bind and
                // close included.
                return null;
            });
    }
}
