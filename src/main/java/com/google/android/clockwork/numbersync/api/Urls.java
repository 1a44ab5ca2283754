/*
 * Builds every endpoint URL the client calls by formatting fixed paths onto three hosts given by
 * subclasses: a main API host, an auth host and a message host. The app credentials come from
 * abstract getters of the same kind. getProduction returns the concrete instance, which reads its
 * key and secret from string resources. Query strings that hold device data read it from the
 * ApiContext given at construction.
 */
package com.google.android.clockwork.numbersync.api;

import com.google.android.apps.wearable.numbersync.R;

import java.net.URLEncoder;

public abstract class Urls {
    private ApiContext mApiContext;

    public Urls(ApiContext apiContext) {
        mApiContext = apiContext;
    }

    public abstract String getAppId();
    public abstract String getAppKey();
    public abstract String getAppSecret();

    public abstract String getMessageHost();
    public abstract String getHost();
    public abstract String getAuthHost();

    // Login endpoints

    public String getPdTokenEndpoint() {
        return String.format("%s/oauth/v4/token", getHost());
    }

    public String getSdTokenRequest() {
        // The client_id is the app key; the scope and the response type are fixed in the format
        // string.
        return String.format("%s/oauth/v4/authorize?client_id=%s&scope=TWS,DNC&response_type=token",
                getHost(), getAppKey());
    }

    public String getHuimsTokenEndpoint() {
        return String.format("%s/encore/security/GetHUIMSToken", getMessageHost());
    }

    public String getHuimsTokenRequest() {
        // %% gives a literal percent, so ContextInfo carries "version%3D", which is the
        // URL-encoded form of "version=", followed by the client version, which is not encoded.
        // The model number goes through the one-argument URLEncoder.encode, which uses the
        // platform default encoding.
        return String.format("%s?clientType=handset&ApplicationID=%s&ContextInfo=version%%3D%s",
                getHuimsTokenEndpoint(),
                URLEncoder.encode(mApiContext.getGeneralPreferences().getModelNumber()),
                mApiContext.getGeneralPreferences().getClientVersion());
    }

    public String getTguardTokenGenEndpoint() {
        return String.format("%s/commonLogin/nxsATS/TokenGen", getAuthHost());
    }

    public String getPdSessionEndpoint() {
        return String.format("%s/commonLogin/nxsEDAM/controller.do", getAuthHost());
    }

    // Notification endpoints

    public String getChannelEndpoint() {
        return String.format("%s/notificationchannel/v1/acr:auth/channels", getHost());
    }

    // Draft approval endpoints

    public String getCreateDraftEndpoint() {
        return String.format("%s/messages/v0/drafts", getMessageHost());
    }

    public String getCreateMessagePartEndpoint(String draftId) {
        return String.format("%s/messages/v0/drafts/%s/parts", getMessageHost(), draftId);
    }

    public String getSendDraftRequest(String draftId) {
        return String.format("%s/messages/v0/drafts/%s?sendnow=true&mmsId=true",
                getMessageHost(), draftId);
    }

    // NMS and related endpoints

    public String getNmsBase(String host, String otherDeviceNumber) {
        return String.format("https://%s/nms/v1/base/%s", host, otherDeviceNumber);
    }

    public String getNmsSubscriptionEndpoint() {
        return String.format("%s/nms/v1/myMessages/acr:auth/subscriptions", getHost());
    }

    // Twinning endpoints

    public String getTwinningRelationshipEndpoint() {
        return String.format("%s/twinning/v1/acr:auth/twinningRelations", getHost());
    }

    public String getTwinningSubscriptionEndpoint() {
        return String.format("%s/twinning/v1/acr:auth/subscriptions", getHost());
    }

    // Voicemail notification endpoints

    public String getVoicemailSubscriptionEndpoint() {
        return String.format("%s/voicemail/v1/acr:auth/subscriptions", getHost());
    }

    // Production URLs.

    /**
     * System property that, when set, names the one origin (such as https://127.0.0.1:8443) that
     * stands for all three hosts; a run points it at this machine.
     */
    public static final String HOST_PROPERTY = "numbersync.carrier.host";

    public static Urls getProduction(final ApiContext context) {
        // The hosts are fixed strings unless HOST_PROPERTY is set, but the key and secret are
        // looked up from resources on every call rather than kept.
        return new Urls(context) {
            @Override
            public String getAppId() {
                return "YOUR_APP_ID";
            }

            @Override
            public String getAppKey() {
                return context.getResources().getString(R.string.att_app_key);
            }

            @Override
            public String getAppSecret() {
                return context.getResources().getString(R.string.att_app_secret);
            }

            @Override
            public String getHost() {
                return System.getProperty(HOST_PROPERTY, "https://api.att.com");
            }

            @Override
            public String getAuthHost() {
                return System.getProperty(HOST_PROPERTY, "https://tprodsmsx.att.net");
            }

            @Override
            public String getMessageHost() {
                return System.getProperty(HOST_PROPERTY, "https://messagessd.att.net");
            }
        };
    }
}
