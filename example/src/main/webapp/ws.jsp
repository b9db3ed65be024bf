<%@ page contentType="text/plain; charset=UTF-8" errorPage="error.jsp" trimDirectiveWhitespaces="true" %>
<%@ page import="renault.imsico.client.WSProxy" %>
<%@ include file="/WEB-INF/input.jspf" %>
<%
pageContext.setAttribute("response", WSProxy.getDefaultProxy().execute((LogonInfo) session.getAttribute("logon"),
    request.getParameter("service"), (TextRecord) request.getAttribute("request"), new TextRecord()));
%>response: ${response.text}
