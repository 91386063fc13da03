/*
 * Carries a new name. The only constructor takes that name, so no instance can be made without
 * passing one; prototype scope gives separate instances per container lookup.
 */
package com.bradavex.drive.database.dto;

import org.springframework.beans.factory.config.ConfigurableBeanFactory;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

@Component
@Scope(value = ConfigurableBeanFactory.SCOPE_PROTOTYPE)
public class RenameRequest {
    public String name;

    public RenameRequest(String name) {
        this.name = name;
    }
}
