<#include "/layout.ftlh">
<@page "Registration">
<p>Your registration is complete.</p>
</@page>
