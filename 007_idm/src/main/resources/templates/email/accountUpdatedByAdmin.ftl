<p>Dear ${user.fullName!},</p>
<p>your account was updated by an administrator.</p>
<#if (passwordChanged!false) && generatedPassword??><p>Your new password: ${generatedPassword}</p></#if>
