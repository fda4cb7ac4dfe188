<#include "/layout.ftlh">
<@page "Export users">
<form method="post" action="<@spring.url '/users/export'/>">
<@csrf/>
<p><label>Format <select name="format"><#list exportFormat as f><option>${f}</option></#list></select></label></p>
<p><button type="submit">Export</button></p>
</form>
</@page>
