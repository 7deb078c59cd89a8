/* Stand-in for the adapter engine's JNDI (named in jndi.properties): serves the messaging connection
   factory, a transaction manager that refuses every call, and the mapping runtime's home. */
package standin;

import com.sap.engine.interfaces.messaging.api.ConnectionFactory;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Map;

import javax.naming.Context;
import javax.naming.NameNotFoundException;
import javax.naming.OperationNotSupportedException;
import javax.naming.spi.InitialContextFactory;
import javax.transaction.TransactionManager;

public class NamingContextFactory implements InitialContextFactory {
	private static final Map<String, Object> BOUND = new HashMap<String, Object>();

	static {
		BOUND.put("MessagingConnectionFactory", new ConnectionFactory());
		BOUND.put("TransactionManager", proxy(TransactionManager.class, new HashMap<String, Object>()));
		BOUND.put("localejbs/MappingBean", new MappingBeanHome());
	}

	/** An object of the interface that answers lookup(name) from bound and refuses all else. */
	private static Object proxy(Class<?> type, final Map<String, Object> bound) {
		return Proxy.newProxyInstance(NamingContextFactory.class.getClassLoader(), new Class<?>[] { type },
				new InvocationHandler() {
					public Object invoke(Object self, Method method, Object[] args) throws Exception {
						if (method.getName().equals("close"))
							return null;
						if (!method.getName().equals("lookup") || !(args[0] instanceof String))
							throw new OperationNotSupportedException(method.getName());
						Object found = bound.get(args[0]);
						if (found == null)
							throw new NameNotFoundException((String) args[0]);
						return found;
					}
				});
	}

	public Context getInitialContext(Hashtable<?, ?> environment) {
		return (Context) proxy(Context.class, BOUND);
	}
}
