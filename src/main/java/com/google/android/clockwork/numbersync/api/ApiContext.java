/*
 * Holds the shared Android context, request queues, state service and endpoint URLs, and builds
 * one instance of each API class around itself so the APIs can reach the queues and each other
 * through its getters. The constructor sets the queues and URLs first because the API constructors
 * read them; AuthApi, for example, copies both queues when it is built. The APIs are created
 * before the RefreshableManager and the GeneralPreferences, so during their constructors
 * getRefreshables and getGeneralPreferences still return null. onRefreshablesLoaded is called on
 * the APIs only after both exist.
 */
package com.google.android.clockwork.numbersync.api;

import android.content.Context;
import android.content.res.Resources;

import com.android.volley.RequestQueue;
import com.google.android.clockwork.numbersync.GeneralPreferences;
import com.google.android.clockwork.numbersync.IRequestBookkeeper;
import com.google.android.clockwork.numbersync.StateService;
import com.google.android.clockwork.numbersync.requests.CellularRequestQueue;

/**
 * Store the api state.
 */
public class ApiContext {
    private final Context mContext;
    /**
     * Not final, but assigned only in the constructor here; AuthApi reads it through getUrls each
     * time it builds a request instead of keeping a copy.
     */
    private Urls mUrls;

    private final CellularRequestQueue mCellularRequestQueue;
    private final RequestQueue mRequestQueue;
    private final StateService mStateService;

    private final AuthApi mAuthApi;
    private final TwinningApi mTwinningApi;
    private final ChannelApi mChannelApi;
    private final NmsApi mNmsApi;
    private final DraftMessageApi mDraftMessageApi;
    private final NmsNotificationApi mNmsNotificationApi;
    private final VoicemailNotificationApi mVoicemailNotificationApi;

    private final RefreshableManager mRefreshables;

    private final GeneralPreferences mGeneralPreferences;

    public ApiContext(Context context, CellularRequestQueue cellularRequestQueue,
            RequestQueue requestQueue, StateService stateService) {
        mContext = context;
        mCellularRequestQueue = cellularRequestQueue;
        mRequestQueue = requestQueue;
        mStateService = stateService;
        // just default to production
        mUrls = Urls.getProduction(this);

        mAuthApi = new AuthApi(this);
        mTwinningApi = new TwinningApi(this);
        mChannelApi = new ChannelApi(this);
        mNmsApi = new NmsApi(this);
        mDraftMessageApi = new DraftMessageApi(this);

        mNmsNotificationApi = new NmsNotificationApi(this);
        mVoicemailNotificationApi = new VoicemailNotificationApi(this);

        // Built after every API field is set, so any getter it calls on this context already
        // returns the APIs.
        mRefreshables = new RefreshableManager(this);

        mGeneralPreferences = new GeneralPreferences(context);

        // Only these five APIs receive onRefreshablesLoaded; AuthApi and DraftMessageApi are not
        // notified.
        mTwinningApi.onRefreshablesLoaded();
        mChannelApi.onRefreshablesLoaded();
        mNmsApi.onRefreshablesLoaded();
        mNmsNotificationApi.onRefreshablesLoaded();
        mVoicemailNotificationApi.onRefreshablesLoaded();
    }

    public Resources getResources() {
        return mContext.getResources();
    }

    public Context getContext() {
        return mContext;
    }

    public Urls getUrls() {
        return mUrls;
    }

    public CellularRequestQueue getCellularRequestQueue() {
        return mCellularRequestQueue;
    }

    public RequestQueue getRequestQueue() {
        return mRequestQueue;
    }

    public RefreshableManager getRefreshables() {
        return mRefreshables;
    }

    public AuthApi getAuthApi() {
        return mAuthApi;
    }

    public TwinningApi getTwinningApi() {
        return mTwinningApi;
    }

    public ChannelApi getChannelApi() {
        return mChannelApi;
    }

    public NmsApi getNmsApi() {
        return mNmsApi;
    }

    public DraftMessageApi getDraftMessageApi() {
        return mDraftMessageApi;
    }

    public NmsNotificationApi getNmsNotificationApi() {
        return mNmsNotificationApi;
    }

    public VoicemailNotificationApi getVoicemailNotificationApi() {
        return mVoicemailNotificationApi;
    }

    /**
     * Returns the same StateService object as getStateService, typed as its IRequestBookkeeper
     * interface.
     */
    public IRequestBookkeeper getRequestBookkeeper() {
        return mStateService;
    }

    public GeneralPreferences getGeneralPreferences() {
        return mGeneralPreferences;
    }

    public StateService getStateService() {
        return mStateService;
    }
}
