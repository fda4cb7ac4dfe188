<#include "/layout.ftlh">
<@page "Profile">
<p>${authenticatedUser.email}</p>
<form method="post" action="<@spring.url '/profile'/>">
<@csrf/>
<@input "updateProfileDto.fullName" "Full name"/>
<@input "updateProfileDto.affiliation" "Affiliation"/>
<@attributes "updateProfileDto"/>
<@input "updateProfileDto.currentPassword" "Current password" "password"/>
<@input "updateProfileDto.newPassword" "New password" "password"/>
<@input "updateProfileDto.confirmPassword" "Confirm password" "password"/>
<p><button type="submit">Save</button></p>
</form>
<p><a href="<@spring.url '/totp/details'/>">Two-factor authentication</a> · <a href="<@spring.url '/my-sessions'/>">My sessions</a></p>
</@page>
