<#include "/layout.ftlh">
<@page "Contact us">
<form method="post" action="<@spring.url '/contact-us'/>">
<@csrf/>
<@input "contactUsDto.name" "Name"/>
<@input "contactUsDto.email" "E-mail"/>
<@input "contactUsDto.subject" "Subject"/>
<p><label>Message <@spring.formTextarea "contactUsDto.message"/></label> <@spring.showErrors " " "error"/></p>
<@captcha/>
<p><button type="submit">Send</button></p>
</form>
</@page>
