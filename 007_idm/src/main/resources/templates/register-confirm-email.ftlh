<#include "/layout.ftlh">
<@page "Registration">
<p>Your account was created. Please open the link of the e-mail we sent you to validate your address.</p>
</@page>
