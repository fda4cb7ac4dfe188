<p>Dear ${user.fullName!},</p>
<p>your registration request was rejected.</p>
