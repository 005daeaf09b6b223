<%-- The JSP page of the example client (wrap alias "tags" in demo.cfg). FanTags (eComm 2) forwards
     to it with itself under JSPUseBeanID (eObject), Tags3 (EComm3) with the keywords under
     JSPKeywordsBeanID (keywords); ecommBean names the one this request has. --%>
<%@ taglib uri="/WEB-INF/ecomm.tld" prefix="ecomm" %>
<ecomm:ecommBean beanID='<%= request.getAttribute("keywords") != null ? "keywords" : "eObject" %>'/>
<html><head><title>Tags</title></head><body>
<p>Client: <ecomm:clientConfigVal key="clientname"/> (cz <ecomm:cz/>)</p>
<p>Session: tidx=<ecomm:tidx/></p>
<p>Name: <ecomm:sessionData key="name"/></p>
<ecomm:if><ecomm:condition><ecomm:isEqual keyword="SESSDATAVAL:name" value="'Ann'"/></ecomm:condition>
<ecomm:then><p>Welcome back, Ann.</p></ecomm:then>
<ecomm:else><p>You are not Ann.</p></ecomm:else></ecomm:if>
<p>Amount: $<ecomm:dollarFormat keyword="PARAMETERDATAVAL:amount"/></p>
<p>Account: <ecomm:padLeft keyword="PARAMETERDATAVAL:account" padLength="6" padValue="0"/></p>
<p>Code: <ecomm:trim keyword="PARAMETERDATAVAL:code" trimChar="*"/></p>
<p>Date: <ecomm:dateFormat keyword="PARAMETERDATAVAL:date" format="dd.MM.yyyy"/></p>
<ul>
<ecomm:repeat recordID="ITEM"><li><ecomm:repeatField recordID="ITEM" keyword="ITEMNAME"/></li>
</ecomm:repeat></ul>
<p>Encrypted name: <ecomm:encrypt><ecomm:sessionData key="name"/></ecomm:encrypt></p>
<form method="post" action="<ecomm:txdir/>">
<input type="hidden" name="tx" value="<ecomm:tx/>"><input type="hidden" name="cz" value="<ecomm:cz/>">
<input type="hidden" name="tidx" value="<ecomm:tidx/>"><input name="name"><input type="submit">
</form>
</body></html>
