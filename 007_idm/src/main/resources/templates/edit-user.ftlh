<#include "/layout.ftlh">
<@page "Edit user">
<form method="post" action="<@spring.url '/users/${userId}'/>">
<#include "/user-form.ftlh">
</form>
</@page>
