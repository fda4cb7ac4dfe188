<#include "/layout.ftlh">
<@page "Payment">
<p>Thank you for your payment.</p>
</@page>
