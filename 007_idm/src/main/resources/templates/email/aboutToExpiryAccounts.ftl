<p>Dear ${user.fullName!},</p>
<#if firstNotificationExpiryDate??><p>${firstNotificationNumberOfExpiredAccounts} accounts expire on ${firstNotificationExpiryDate}.</p></#if>
<#if lastNotificationExpiryDate??><p>${lastNotificationNumberOfExpiredAccounts} accounts expire on ${lastNotificationExpiryDate}.</p></#if>
