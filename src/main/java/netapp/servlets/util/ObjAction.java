package netapp.servlets.util;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import netapp.util.Pairs;

/**
 * One API call: the object class netapp.servlets.<type>.obj.<obj> (an ApiObject)
 * and its method <action>Action().
 */
public class ObjAction {
	private Class m_class;
	private Method m_method;

	private ObjAction(Class c, Method m) {
		m_class = c;
		m_method = m;
	}

	public static ObjAction getInstance(String type, String obj, String action)
		throws ClassNotFoundException, NoSuchMethodException
	{
		// Only classes under netapp.servlets.<type>.obj can be named, and non-ApiObject classes
		// are refused before any method lookup.
		Class c = Class.forName("netapp.servlets." + type + ".obj." + obj);
		if (!ApiObject.class.isAssignableFrom(c))
			throw new ClassNotFoundException(c.getName() + " is not an API object");
		// Only a public no-argument method; e.g. action "list" needs listAction().
		return new ObjAction(c, c.getMethod(action + "Action", new Class[0]));
	}

	/** Makes a new object for the request and runs the action on it. */
	public void invoke(HttpServletRequest req, HttpServletResponse res, Pairs outpairs,
		Transaction transaction)
		throws InstantiationException, IllegalAccessException, InvocationTargetException
	{
		// A new object per call, so none carries state between requests; it needs a public
		// no-argument constructor.
		ApiObject o = (ApiObject)m_class.newInstance();
		o.setRequest(req, res, outpairs, transaction);
		// Exceptions thrown by the action arrive wrapped in InvocationTargetException.
		m_method.invoke(o, new Object[0]);
	}
}
