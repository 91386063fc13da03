/*
 * Reply to a consent submission, holding a record id and a status string. Prototype scope gives
 * each container lookup a new instance.
 */
package com.bradavex.drive.database.dto;

import org.springframework.beans.factory.config.ConfigurableBeanFactory;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

@Component
@Scope(value = ConfigurableBeanFactory.SCOPE_PROTOTYPE)
public class GdprConsentResponse {
    public Long id;
    public String status;
}
