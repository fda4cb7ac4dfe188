<@input "adminUserAddDto.fullName" "Full name"/>
<@input "adminUserAddDto.affiliation" "Affiliation"/>
<@input "adminUserAddDto.email" "E-mail"/>
<@input "adminUserAddDto.confirmEmail" "Confirm e-mail"/>
<@input "adminUserAddDto.expiryDate" "Expires (yyyy-mm-dd)"/>
<p><label>Status <@spring.formSingleSelect "adminUserAddDto.status" statuses?map(s -> s?string)?sequence/></label></p>
<p><label>Roles <#list rolesDto as r><label><input type="checkbox" name="roles" value="${r.name}"<#if (adminUserAddDto.roles!)?seq_contains(r.name)> checked</#if>> ${r.name}</label></#list></label> <@errors "adminUserAddDto.roles"/></p>
<@input "adminUserAddDto.newPassword" "Password" "password"/>
<@input "adminUserAddDto.confirmPassword" "Confirm password" "password"/>
<p><label><@spring.formCheckbox "adminUserAddDto.generateNewPassword"/> Generate a password</label>
<label><@spring.formCheckbox "adminUserAddDto.notifyUser"/> Notify the user</label></p>
<@attributes "adminUserAddDto"/>
<p><button type="submit">Save</button></p>
