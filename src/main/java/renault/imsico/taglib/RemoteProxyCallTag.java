package renault.imsico.taglib;

import cmetool.runtime.StreamableObject;
import cmetool.runtime.servlet.LogonInfo;

import javax.servlet.http.HttpSession;
import javax.servlet.jsp.JspException;
import javax.servlet.jsp.PageContext;
import javax.servlet.jsp.tagext.TagSupport;

import renault.imsico.client.RemoteProxy;

public class RemoteProxyCallTag extends TagSupport
{
protected String logonId = null;
protected String name = null;
protected String reqId = null;
protected String rspId = null;
protected String rspClass = null;
protected String scope = null;

protected LogonInfo userAuth = null;
protected StreamableObject reqObject = null;

/**
 * One proxy is fetched when the class loads and is shared by every tag instance and request.
 */
private static RemoteProxy proxy = RemoteProxy.getDefaultProxy();

public
RemoteProxyCallTag()
{
	super();
}

public int
doStartTag() throws JspException
{
	// On verifie que la session est bien initialisee, sinon erreur
	HttpSession sess = super.pageContext.getSession();
	// A page that does not take part in a session has none here. The logon info is read from
	// session scope, so stop early.
	if (sess == null)
		{
		throw new JspException("Session not initialized.");
		}

	// On recupere l'objet definissant les infos d'authentification
	Object obj = lookup(super.pageContext, logonId, "session");
	// The logon object is always read from session scope, whatever the scope attribute says.
	try
		{
		userAuth = (LogonInfo)obj;
		}
	catch(ClassCastException e)
		{
		// lookup never returns null, so obj.getClass() cannot fail here.
		throw new JspException(
			new StringBuffer()
				.append("bad type of LogonInfo class [")
				.append(obj.getClass().getName())
				.append("]")
				.toString());
		}

	// On recupere l'objet definissant les valeurs de la requete
	obj = lookup(super.pageContext, reqId, scope);
	StreamableObject rspObject = null;
	try
		{
		reqObject = (StreamableObject)obj;
		}
	catch(ClassCastException e)
		{
		throw new JspException(
			new StringBuffer()
				.append("bad type of request class [")
				.append(obj.getClass().getName())
				.append("] : must be StreamableObject")
				.toString());
		}

	// On instancie la classe definissant les valeurs de la response
	try
		{
		// rspClass must name a StreamableObject with a public no-argument constructor. A null or
		// unknown name, a failing constructor or a wrong type all end in the JspException below.
		rspObject = (StreamableObject)Class.forName(rspClass).newInstance();
		}
	catch(Exception e)
		{
		throw new JspException(
			new StringBuffer()
				.append("can't instanciate response class [class=")
				.append(rspClass)
				.append("][exception=")
				.append(e.getClass().getName())
				.append("][message=")
				.append(e.getMessage())
				.append("]")
				.toString());
		}

	// Appel du proxy
	try
		{
		// What gets published is the object execute returns, not the instance created above.
		rspObject = proxy.execute(userAuth, name, reqObject, rspObject);
		}
	catch(Exception e)
		{
		// Only the message is kept; the original exception type and stack trace are lost.
		throw new JspException(e.getMessage());
		}

	// Ajout de la response dans le scope
	super.pageContext.setAttribute(rspId, rspObject);
	// The response always goes to page scope under rspId, because scope only governs the request
	// lookup. The tag body is never evaluated.
	return SKIP_BODY;
	}

/**
 * Look up and return current value of the specified bean, based on the
 * specified scope.
 *
 * @param apageContext Page context used for the lookup
 * @param aname Name of the bean to be retrieved
 * @param ascope Scope to be searched (page, request, session, application)
 *
 * @exception JspException if no such bean can be found or the scope is invalid
 */
protected Object lookup(PageContext apageContext, String aname, String ascope)
 throws JspException
{
	// A null scope means page scope, and scope names match without regard to case. An unknown
	// scope throws before any lookup, and a missing bean throws too, so the result is never null.
	Object bean = null;

	{
		// Look up the requested bean based on the presence of a scope
		if (ascope == null)
			bean = apageContext.getAttribute(aname, PageContext.PAGE_SCOPE);
		else if (ascope.equalsIgnoreCase("page"))
			bean = apageContext.getAttribute(aname, PageContext.PAGE_SCOPE);
		else if (ascope.equalsIgnoreCase("request"))
			bean = apageContext.getAttribute(aname, PageContext.REQUEST_SCOPE);
		else if (ascope.equalsIgnoreCase("session"))
			bean = apageContext.getAttribute(aname, PageContext.SESSION_SCOPE);
		else if (ascope.equalsIgnoreCase("application"))
			bean = apageContext.getAttribute(aname, PageContext.APPLICATION_SCOPE);
		else
			{
			throw new JspException(
				new StringBuffer()
					.append("Bad scope [")
					.append(ascope)
					.append("]")
					.toString());
			}
	}
	if (bean == null)
		{
		// Name "page" so the message shows the scope actually searched.
		if (ascope==null)
			ascope="page";
		throw new JspException(
			new StringBuffer()
				.append("Object name [")
				.append(aname)
				.append("] not found within scope [")
				.append(ascope)
				.append("]")
				.toString());
		}
	return (bean);
}

public String getLogonId()
{
	return(logonId);
}

public String getName()
{
	return(name);
}

public String getReqId()
{
	return(reqId);
}

public String getRspClass()
{
	return(rspClass);
}

public String getRspId()
{
	return(rspId);
}

public String getScope()
{
	return(scope);
}

public void setLogonId(String alogonId)
{
	this.logonId = alogonId;
}

public void setName(String aname)
{
	this.name = aname;
}

public void setReqId(String areqId)
{
	this.reqId = areqId;
}

public void setRspClass(String arspClass)
{
	this.rspClass = arspClass;
}

public void setRspId(String arspId)
{
	this.rspId = arspId;
}

public void setScope(String ascope)
{
	this.scope = ascope;
}

}
