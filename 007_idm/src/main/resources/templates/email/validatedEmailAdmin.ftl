<p>${user.fullName!} (${user.email}, ${user.affiliation!}) validated the e-mail address and asks for an account.</p>
<p>Approve: <a href="${userRegisterApprovalLink}&amp;approve=true">${userRegisterApprovalLink}&amp;approve=true</a></p>
<p>Reject: <a href="${userRegisterApprovalLink}&amp;approve=false">${userRegisterApprovalLink}&amp;approve=false</a></p>
