<p>Dear ${user.fullName!},</p>
<p>your e-mail address ${user.email} was validated. An administrator will review your registration.</p>
