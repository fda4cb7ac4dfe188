<#include "/layout.ftlh">
<@page "Add user">
<form method="post" action="<@spring.url '/users/add-user'/>">
<@csrf/>
<#include "/user-form.ftlh">
</form>
</@page>
