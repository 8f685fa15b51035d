<%@ include file="header.jspf" %>
<%@ taglib prefix="pg" uri="http://brametro.org/tags/nea-pagination2" %>
<nea:breadcrumb>
  <nea:breadcrumbitem url="/list.html" label="Example"/>
  <nea:breadcrumbitem label="Items, form mode"/>
</nea:breadcrumb>
<form method="post" action="list2.html">
  <div class="form-inline mb-2">
    <input name="text" value="${fn:escapeXml(pagination.filter.text)}" class="form-control form-control-sm mr-2" placeholder="Name contains">
    <button type="submit" class="btn btn-sm btn-primary">Filter</button>
  </div>
  <pg:context paginationBean="${pagination}" inForm="true" imgRelRefs="${ctx}/img">
    <nea:table id="items2" cssClass="table table-sm table-striped">
      <nea:tr>
        <nea:th value="Name"><pg:sort property="name">Name</pg:sort></nea:th>
        <nea:th value="Price"><pg:sort property="price">Price</pg:sort></nea:th>
        <nea:th value="Quantity"><pg:sort property="quantity">Quantity</pg:sort></nea:th>
      </nea:tr>
      <c:forEach items="${pagination.pageContent}" var="item">
        <nea:tr>
          <nea:td><c:out value="${item.name}"/></nea:td>
          <nea:td value="${item.price}">${item.price}</nea:td>
          <nea:td value="${item.quantity}">${item.quantity}</nea:td>
        </nea:tr>
      </c:forEach>
    </nea:table>
    <pg:pageLinks maxLinkedPages="5"/>
  </pg:context>
</form>
<%@ include file="footer.jspf" %>
