<p>Dear ${admin.fullName!},</p>
<p>${user.fullName!} (${user.email}, ${user.affiliation!}) validated the e-mail address and asks for an account.</p>
<p>Approve: <a href="${selfUrl}/user-register-approval?email=${user.email?url}&amp;token=${token.token?url}&amp;approve=true">${selfUrl}/user-register-approval?email=${user.email?url}&amp;token=${token.token?url}&amp;approve=true</a></p>
<p>Reject: <a href="${selfUrl}/user-register-approval?email=${user.email?url}&amp;token=${token.token?url}&amp;approve=false">${selfUrl}/user-register-approval?email=${user.email?url}&amp;token=${token.token?url}&amp;approve=false</a></p>
