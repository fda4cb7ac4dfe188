/*
 * Immutable carrier that pairs one recipient address with the model used to render that
 * recipient's message.
 */
package com.soldetix.muse.idm.service;

import java.util.Map;

import lombok.AllArgsConstructor;
import lombok.Getter;

/**
 * One mail of a bulk sending: the address and the model of its template.
 */
@Getter
@AllArgsConstructor
public class EmailRequestDto {

    private final String email;
    private final Map<String, Object> model;
}
