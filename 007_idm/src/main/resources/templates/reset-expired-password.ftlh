<#include "/layout.ftlh">
<@page "Your password expired">
<form method="post" action="<@spring.url '/reset-expired-password'/>">
<@csrf/>
<@errors "resetExpiredPasswordDto.email"/>
<@input "resetExpiredPasswordDto.newPassword" "New password" "password"/>
<@input "resetExpiredPasswordDto.confirmPassword" "Confirm password" "password"/>
<p><button type="submit">Save</button></p>
</form>
</@page>
