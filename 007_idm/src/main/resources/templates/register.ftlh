<#include "/layout.ftlh">
<@page "Register">
<form method="post" action="<@spring.url '/register'/>">
<@csrf/>
<@input "registerUserDto.fullName" "Full name"/>
<@input "registerUserDto.affiliation" "Affiliation"/>
<@input "registerUserDto.email" "E-mail"/>
<@input "registerUserDto.confirmEmail" "Confirm e-mail"/>
<@input "registerUserDto.newPassword" "Password" "password"/>
<@input "registerUserDto.confirmPassword" "Confirm password" "password"/>
<@attributes "registerUserDto"/>
<@captcha/>
<p><button type="submit">Register</button></p>
</form>
</@page>
