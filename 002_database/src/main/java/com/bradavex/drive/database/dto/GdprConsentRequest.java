/*
 * Captures one consent submission: the consent value and version, the page and referrer, browser
 * and screen details, optional geolocation and a free-form map. All fields are public and
 * unvalidated, and prototype scope gives each container lookup its own instance.
 */
package com.bradavex.drive.database.dto;

import java.util.List;
import java.util.Map;

import org.springframework.beans.factory.config.ConfigurableBeanFactory;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

@Component
@Scope(value = ConfigurableBeanFactory.SCOPE_PROTOTYPE)
public class GdprConsentRequest {
    public String consentValue;
    public String consentVersion;
    /**
     * consentedAt is a plain string, so its format is whatever the sender supplied; nothing here
     * parses it.
     */
    public String consentedAt;
    public String pageUrl;
    public String referrer;
    public String browserLanguage;
    public List<String> browserLanguages;
    public String timezone;
    public String platform;
    public String vendor;
    /**
     * Numeric and boolean details use wrapper types, so a missing value stays null instead of
     * becoming 0 or false.
     */
    public Integer screenWidth;
    public Integer screenHeight;
    public Integer colorDepth;
    public Double devicePixelRatio;
    public Boolean cookieEnabled;
    public String doNotTrack;
    public String geoPermission;
    /**
     * geoLatitude, geoLongitude and geoAccuracy are each nullable on their own; nothing here
     * requires them to be set together.
     */
    public Double geoLatitude;
    public Double geoLongitude;
    public Double geoAccuracy;
    public Map<String, Object> raw;
}
