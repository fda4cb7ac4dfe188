<#include "/layout.ftlh">
<@page "Payment">
<p>Your account is active once it is paid.</p>
<form method="post" action="<@spring.url '/payment/verifone/create-checkout-session'/>"><button type="submit">Pay</button></form>
</@page>
