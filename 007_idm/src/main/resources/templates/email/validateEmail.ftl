<p>Dear ${user.fullName!},</p>
<p>please confirm your e-mail address for ${applicationConfig["application.name"]} by opening this link:</p>
<p><a href="${validationLink}">${validationLink}</a></p>
