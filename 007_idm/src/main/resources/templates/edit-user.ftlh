<#include "/layout.ftlh">
<@page "Edit user">
<form method="post" action="<@spring.url '/users/${adminUserAddDto.userId}'/>">
<@csrf/>
<@spring.formHiddenInput "adminUserAddDto.userId"/>
<#include "/user-form.ftlh">
</form>
</@page>
