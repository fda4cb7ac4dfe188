<p>Dear ${user.fullName!},</p>
<p>your password was reset by an administrator.<#if generatedPassword??> Your new password: ${generatedPassword}</#if></p>
