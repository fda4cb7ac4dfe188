<p>Dear ${user.fullName!},</p>
<p>a new password was asked for your account from ${remoteIP!"an unknown address"}. Set it through this link:</p>
<p><a href="${resetPasswordLink}">${resetPasswordLink}</a></p>
