<%@ page contentType="text/plain; charset=UTF-8" isErrorPage="true"
%>error: ${pageContext.exception.message}
