<#include "/layout.ftlh">
<@page "Lost password">
<p>If the address belongs to an account, an e-mail with a link to set a new password was sent.</p>
</@page>
