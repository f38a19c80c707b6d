package org.obvibex.railtrackr.server;

import java.lang.reflect.Proxy;
import java.util.Hashtable;

import javax.naming.Context;
import javax.naming.NameNotFoundException;
import javax.naming.NamingException;
import javax.naming.spi.InitialContextFactory;
import javax.naming.spi.NamingManager;

import org.h2.jdbcx.JdbcDataSource;

/**
 * Test helper: a JNDI context that holds java:comp/env/jdbc/h2db, an H2 database in memory in
 * MySQL mode, as the webapp's host provides it. {@link #install()} makes it the initial context, once
 * a JVM.
 */
public class TestJndi implements InitialContextFactory {
    static final JdbcDataSource H2 = new JdbcDataSource();

    static {
        H2.setURL("jdbc:h2:mem:test;MODE=MySQL;DB_CLOSE_DELAY=-1");
    }

    /** Ahead of any "java:" URL context that a jar on the class path (Jetty's) would bring. */
    static void install() throws NamingException {
        NamingManager.setInitialContextFactoryBuilder(environment -> new TestJndi());
    }

    @Override
    public Context getInitialContext(Hashtable<?, ?> environment) {
        return (Context) Proxy.newProxyInstance(Context.class.getClassLoader(), new Class<?>[] {Context.class},
                (context, method, args) -> {
                    if (method.getName().equals("lookup")) {
                        switch (String.valueOf(args[0])) {
                            case "java:comp/env": return context;
                            case "jdbc/h2db": return H2;
                            default: throw new NameNotFoundException(String.valueOf(args[0]));
                        }
                    }
                    return null;
                });
    }
}
