<p>Dear ${user.fullName!},</p>
<p>the password of your account was changed.</p>
