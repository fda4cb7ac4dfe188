<p>Dear ${user.fullName!},</p>
<p>an administrator reset your two-factor authentication key. Set it up again at your next sign-in.</p>
