<#include "/layout.ftlh">
<@page "Lost password">
<form method="post" action="<@spring.url '/reset'/>">
<@csrf/>
<@input "emailForm.email" "E-mail"/>
<@captcha/>
<p><button type="submit">Send</button></p>
</form>
</@page>
