<#include "/layout.ftlh">
<@page "Sign in">
<#if RequestParameters.error??><p class="error">Wrong e-mail or password, or the account may not sign in.</p></#if>
<#if RequestParameters.logout??><p class="success">You are signed out.</p></#if>
<form method="post" action="<@spring.url '/login'/>">
<@csrf/>
<p><label>E-mail <input type="email" name="email" autofocus></label></p>
<p><label>Password <input type="password" name="password"></label></p>
<p><label><input type="checkbox" name="remember-me"> Remember me</label></p>
<#if captchaLoginEnabled><@captcha/></#if>
<p><button type="submit">Sign in</button></p>
</form>
<p><a href="<@spring.url '/register'/>">Register</a> · <a href="<@spring.url '/reset'/>">Lost password</a></p>
</@page>
