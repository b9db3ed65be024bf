<%@ page contentType="text/plain; charset=UTF-8" errorPage="error.jsp" trimDirectiveWhitespaces="true" %>
<%@ taglib uri="http://renault.imsico/taglib" prefix="imsico" %>
<%@ include file="/WEB-INF/input.jspf" %>
<imsico:localProxyCall name="${param.service}" logonId="logon" reqId="request" scope="request"
    rspId="response" rspClass="renault.imsico.example.TextRecord"
/>response: ${response.text}
