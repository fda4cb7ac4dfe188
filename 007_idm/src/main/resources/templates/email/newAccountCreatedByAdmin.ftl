<p>Dear ${user.fullName!},</p>
<p>an account was created for you at <a href="${selfUrl}">${selfUrl}</a> with the e-mail address ${user.email}.</p>
<#if generatedPassword??><p>Your password: ${generatedPassword}</p></#if>
