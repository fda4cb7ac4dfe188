<#include "/layout.ftlh">
<@page "Import users">
<p>CSV columns: <#list usersCSVHeaders as h>${h}<#sep>, </#list> (<a href="<@spring.url '/users/import/download-csv-header'/>">header file</a>)</p>
<form method="post" action="<@spring.url '/users/import'/>" enctype="multipart/form-data">
<@csrf/>
<p><label>CSV file <input type="file" name="csvFile"></label> <@errors "importUsersDto.csvFile"/></p>
<p><label><@spring.formCheckbox "importUsersDto.skipExistingUsers"/> Skip existing users</label>
<label><@spring.formCheckbox "importUsersDto.skipInvalidEntries"/> Skip invalid entries</label>
<label><@spring.formCheckbox "importUsersDto.notifyUser"/> Notify the users</label></p>
<p><button type="submit">Import</button></p>
</form>
</@page>
