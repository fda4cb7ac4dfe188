<#-- Common page frame and helpers of the views. -->
<#import "/spring.ftl" as spring>
<#macro page title>
<!DOCTYPE html>
<html lang="en">
<head>
<meta charset="utf-8">
<title>${title}</title>
<link rel="stylesheet" href="<@spring.url '/resources/css/idm.css'/>">
</head>
<body>
<header>
<a href="<@spring.url '/'/>">Home</a>
<a href="<@spring.url '/profile'/>">Profile</a>
<a href="<@spring.url '/users'/>">Users</a>
<a href="<@spring.url '/oauth/clients'/>">OAuth clients</a>
<a href="<@spring.url '/sessions'/>">Sessions</a>
<a href="<@spring.url '/login-history'/>">Login history</a>
<a href="<@spring.url '/contact-us'/>">Contact us</a>
<a href="<@spring.url '/about'/>">About</a>
<a href="<@spring.url '/logout'/>">Sign out</a>
</header>
<main>
<h1>${title}</h1>
<@messages/>
<#nested>
</main>
</body>
</html>
</#macro>

<#macro messages>
<#if response??>
<#list response.errorMessages as m><p class="error">${m}</p></#list>
<#list response.warningMessages as m><p class="warning">${m}</p></#list>
<#list response.successMessages as m><p class="success">${m}</p></#list>
</#if>
<#if captchaError??><p class="error">${captchaError}</p></#if>
</#macro>

<#-- A bound text field of a form bean with its label and errors. -->
<#macro input path label type="text">
<p><label>${label} <@spring.formInput path 'id="${path}"' type/></label> <@spring.showErrors " " "error"/></p>
</#macro>

<#-- The session's CSRF token, in each form that posts (the licence and payment forms need none). -->
<#macro csrf>
<#if Request._csrf??><input type="hidden" name="${Request._csrf.parameterName}" value="${Request._csrf.token}"></#if>
</#macro>

<#macro errors path>
<@spring.bind path/><#list spring.status.errorMessages as m><p class="error">${m}</p></#list>
</#macro>

<#macro captcha>
<p><label>Captcha response <input type="text" name="g-recaptcha-response"></label></p>
<div class="g-recaptcha" data-sitekey="${captchaSiteKey}"></div>
</#macro>

<#macro attributes path>
<#if userAttributesDescriptor?? && userAttributesDescriptor.descriptors??>
<#list userAttributesDescriptor.descriptors as d>
<p><label>${d.label!d.name}
<#if d.selectBox><@spring.formSingleSelect "${path}.attributes[${d.name}]" d.values/>
<#else><@spring.formInput "${path}.attributes[${d.name}]"/></#if></label>
<@spring.showErrors " " "error"/></p>
</#list>
</#if>
</#macro>

<#macro pagination>
<#if objects?? && objects.data??><p>Page ${objects.data.number + 1} of ${objects.data.totalPages} (${objects.data.totalElements} entries)</p></#if>
</#macro>
