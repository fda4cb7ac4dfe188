<p>Dear ${user.fullName!},</p>
<p>your account was approved. Sign in at <a href="${selfUrl}/login">${selfUrl}/login</a>.</p>
