<p>Dear ${admin.fullName!},</p>
<p>the registration of ${user.email} was rejected by ${adminEmail!}.</p>
