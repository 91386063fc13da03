/*
 * Lists prospect ids and a message template for a new campaign, plus a consent flag that defaults
 * to false.
 */
package com.bradavex.drive.database.dto;

import java.util.ArrayList;
import java.util.List;

public class WhatsappCampaignCreateRequest {
    public List<Long> prospectIds = new ArrayList<>();
    public String messageTemplate;
    public boolean recipientsHaveConsent;
}
