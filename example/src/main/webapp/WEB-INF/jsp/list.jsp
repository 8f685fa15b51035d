<%@ include file="header.jspf" %>
<nea:breadcrumb>
  <nea:breadcrumbitem url="/list.html" label="Example"/>
  <nea:breadcrumbitem label="Items, link mode"/>
</nea:breadcrumb>
<p>
  <nea:countsBadge labels="found|found" badgeStyle="badge-primary">
    <nea:count nb="${pagination.elementCount}" labels="item|items"/>
    <nea:count nb="${pagination.pageCount}" labels="page|pages"/>
  </nea:countsBadge>
  <nea:count nb="${fn:length(pagination.pageContent)}" labels="item shown|items shown" labelsShort="shown|shown" badgeStyle="badge-info"/>
  Questions: <nea:cryptmail email="sales@example.org" subject="About the items"/>
  <nea:helpPopups resource="help"><nea:helpPopup help_id="list"/></nea:helpPopups>
</p>
<form method="get" action="list.html" class="form-inline mb-2">
  <input name="filter.text" value="${fn:escapeXml(pagination.filter.text)}" class="form-control form-control-sm mr-2" placeholder="Name contains">
  <button type="submit" class="btn btn-sm btn-primary">Filter</button>
</form>
<nea:context paginationBean="${pagination}" linkRelRefs="${ctx}/list.html" imgRelRefs="${ctx}/img">
  <nea:tablesZip zipId="items" downloadLinkClass="btn btn-sm btn-outline-secondary">
    <nea:table id="items" cssClass="table table-sm table-striped" downloadLinkClass="btn btn-sm btn-outline-secondary">
      <nea:caption>Items, page ${pagination.page + 1} of ${pagination.pageCount}</nea:caption>
      <nea:tr>
        <nea:th value="Name"><nea:sort property="name">Name</nea:sort></nea:th>
        <nea:th value="Price"><nea:sort property="price">Price</nea:sort></nea:th>
        <nea:th value="Quantity"><nea:sort property="quantity">Quantity</nea:sort></nea:th>
      </nea:tr>
      <c:forEach items="${pagination.pageContent}" var="item">
        <nea:tr>
          <nea:td><c:out value="${item.name}"/></nea:td>
          <nea:td value="${item.price}">${item.price}</nea:td>
          <nea:td value="${item.quantity}">${item.quantity}</nea:td>
        </nea:tr>
      </c:forEach>
    </nea:table>
  </nea:tablesZip>
  <nea:pageLinks maxLinkedPages="5" showElementCount="true"/>
</nea:context>
<%@ include file="footer.jspf" %>
