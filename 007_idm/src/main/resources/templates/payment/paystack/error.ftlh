<#include "/layout.ftlh">
<@page "Payment error">
<p>The payment failed.</p>
</@page>
