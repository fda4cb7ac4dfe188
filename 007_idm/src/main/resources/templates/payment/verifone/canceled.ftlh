<#include "/layout.ftlh">
<@page "Payment canceled">
<p>The payment was canceled.</p>
</@page>
