<#include "/layout.ftlh">
<@page "Users">
<form method="get" action="<@spring.url '/users'/>">
<@input "userSearchDto.searchTerm" "Search"/>
<p><button type="submit">Search</button> <a href="<@spring.url '/users/reset-search'/>">Reset</a>
· <a href="<@spring.url '/users/add-user'/>">Add user</a> · <a href="<@spring.url '/users/export'/>">Export</a>
· <a href="<@spring.url '/users/import'/>">Import</a></p>
</form>
<#if dataFound>
<form method="post" action="<@spring.url '/users/update'/>" enctype="multipart/form-data">
<@csrf/>
<table>
<tr><th></th><th>E-mail</th><th>Name</th><th>Affiliation</th><th>Status</th><th>Expires</th><th></th></tr>
<#list objects.data.content as u>
<tr><td><input type="checkbox" name="ids" value="${u.id}"></td><td>${u.email}</td><td>${u.fullname!}</td><td>${u.affiliation!}</td>
<td>${u.status}</td><td>${u.expiryAt!}</td>
<td><a href="<@spring.url '/users/${u.id}'/>">Edit</a> <a href="<@spring.url '/users/${u.id}/sessions'/>">Sessions</a>
<a href="<@spring.url '/users/${u.id}/remember-me-tokens'/>">Tokens</a></td></tr>
</#list>
</table>
<@pagination/>
<p><label><input type="checkbox" name="selectAll" value="true"> All users instead of the selected</label></p>
<p><label><input type="checkbox" name="updateLocked" value="true"> Set locked</label> <label><input type="checkbox" name="locked" value="true"> locked</label>
<label><input type="checkbox" name="delete" value="true"> Delete</label> <button type="submit">Apply to the selected</button>
<button type="submit" formaction="<@spring.url '/users/reset-password'/>">Reset their passwords</button></p>
<h2>E-mail to the selected users</h2>
<p><label>Subject <input type="text" name="subject"></label></p>
<p><label>Message <textarea name="content"></textarea></label></p>
<p><label>Attachments <input type="file" name="attachments" multiple></label></p>
<p><button type="submit" formaction="<@spring.url '/users/send-bulk-email'/>">Send e-mail</button></p>
</form>
<#else><p>No user found.</p></#if>
</@page>
