<p>Message from ${(contactUs.name!)?html} (${contactUs.email?html}):</p>
<p><b>${(contactUs.subject!)?html}</b></p>
<p>${(contactUs.message!)?html}</p>
