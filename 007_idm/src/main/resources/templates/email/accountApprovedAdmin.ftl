<p>Dear ${admin.fullName!},</p>
<p>the account of ${user.email} was approved by ${adminEmail!}.</p>
