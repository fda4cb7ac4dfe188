<#include "/layout.ftlh">
<@page "Add user">
<form method="post" action="<@spring.url '/users/add-user'/>">
<#include "/user-form.ftlh">
</form>
</@page>
