<%-- Stand-in for the image archive's report page: shows the study's archive/<cGr>/report.html --%>
<jsp:include page='<%= "/archive/" + request.getParameter("cGr") + "/report.html" %>'/>
