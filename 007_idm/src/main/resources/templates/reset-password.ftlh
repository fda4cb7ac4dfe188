<#include "/layout.ftlh">
<@page "New password">
<form method="post" action="<@spring.url '/reset-password'/>">
<@csrf/>
<@spring.formHiddenInput "resetPasswordDto.userEmail"/>
<@spring.formHiddenInput "resetPasswordDto.userToken"/>
<@input "resetPasswordDto.newPassword" "New password" "password"/>
<@input "resetPasswordDto.confirmPassword" "Confirm password" "password"/>
<p><button type="submit">Save</button></p>
</form>
</@page>
