/*
 * Declares sending a contact-us form, as submitted, on as an email.
 */
package com.soldetix.muse.idm.service;

import com.soldetix.muse.idm.dto.ContactUsDto;

public interface ContactUsService {

    void sendContactUsEmail(ContactUsDto contactUsDto);
}
