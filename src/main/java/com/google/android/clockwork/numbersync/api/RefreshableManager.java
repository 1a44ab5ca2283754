/*
 * Builds and wires together a set of self-refreshing objects for twinning: auth tokens, the
 * relationship with the other device, a PD token and session, NMS credentials, and notification
 * channels with their subscriptions. Each is an anonymous RefreshCycle subclass defined in the
 * constructor. Its overrides say how to request, update, validate or delete its object through the
 * ApiContext's service APIs, and its soft and hard conditions tie it to the cycles it reads from.
 * Data flows down that chain: the relationship supplies the tguard token, which feeds the PD token
 * and session; the session yields NMS credentials; channels carry subscriptions. Relationship
 * changes are reported to the state service, and the NMS subscription's restart token is copied
 * into a separate mailbox cursor holder.
 */
package com.google.android.clockwork.numbersync.api;

import android.util.EventLog;

import com.android.volley.VolleyError;
import com.google.android.clockwork.numbersync.AsyncGetter;
import com.google.android.clockwork.numbersync.Condition;
import com.google.android.clockwork.numbersync.LogUtil;
import com.google.android.clockwork.numbersync.RefreshCycle;
import com.google.android.clockwork.numbersync.SemanticListener;
import com.google.android.clockwork.numbersync.SyncObjectHolder;
import com.google.android.clockwork.numbersync.cloudsync.action.SearchAction;
import com.google.android.clockwork.numbersync.requests.ConversionResult;
import com.google.android.clockwork.numbersync.requests.ConvertingListener;
import com.google.android.clockwork.numbersync.requests.ForwardingListener;
import com.google.android.clockwork.numbersync.requests.Listener;

import java.util.Locale;
import java.util.concurrent.TimeUnit;

/**
 * Handles all the refreshable stuff.
 */
public class RefreshableManager {

    private static final String TAG = "RefreshableManager";

    /**
     * 12 hours, used as the validate cadence of the relationship cycle.
     */
    private static final long RELATIONSHIP_VALIDATE_CADENCE_MILLIS = TimeUnit.HOURS.toMillis(12);

    /**
     * 9 hours is 32,400 seconds; both createChannel calls below pass this as the channel lifetime.
     */
    private static final int CHANNEL_LIFETIME_SECONDS = (int) TimeUnit.HOURS.toSeconds(9);
    /**
     * 3 hours is 10,800,000 ms, used as the validate cadence of the NMS subscription cycle.
     */
    private static final long NMS_SUBSCRIPTION_VALIDATE_CADENCE_MILLIS =
            TimeUnit.HOURS.toMillis(3);

    /**
     * Read by the public methods outside the constructor; the constructor's anonymous classes
     * capture the constructor parameter instead.
     */
    private final ApiContext mContext;

    /**
     * Starts blocked whenever no relationship is cached (see the end of the relationship setup).
     * It is the soft condition of the relationship and of both channels, and both cascades kick
     * it.
     */
    private RefreshCycle<Token> mTwinningToken;
    /**
     * Plain holder with no request logic. It is written only from the NMS subscription's
     * onObjectChanged and read there to supply a restart token when creating or updating the
     * subscription.
     */
    private SyncObjectHolder<MailboxCursor> mMailboxCursor;
    private RefreshCycle<Relationship> mRelationship;

    private RefreshCycle<Token> mTguardToken;
    private RefreshCycle<PdToken> mPdToken;
    private RefreshCycle<PdSession> mPdSession;
    private RefreshCycle<NmsCredentials> mNmsCredentials;

    private RefreshCycle<Channel> mDefaultChannel;

    private RefreshCycle<Subscription> mTwinningSubscription;

    private RefreshCycle<Subscription> mNmsSubscription;

    private RefreshCycle<Channel> mVoicemailChannel;
    private RefreshCycle<Subscription> mVoicemailSubscription;

    public RefreshableManager(final ApiContext context) {
        mContext = context;
        // Each cycle gets a name and a distinct number from 0 to 10. The twinning token is fetched
        // directly from the auth API, with no conditions of its own.
        mTwinningToken = new RefreshCycle<Token>(context, "twinning_token", 0) {
            @Override
            protected Token newEmptyObject() {
                return new Token();
            }

            @Override
            protected void requestObjectInternal(Listener<Token> listener) {
                LogUtil.d(TAG, "getting twinning token");
                context.getAuthApi().requestToken(listener);
            }
        };

        mRelationship = new RefreshCycle<Relationship>(context, "relationship", 1) {
            @Override
            protected Relationship newEmptyObject() {
                return new Relationship();
            }

            // Rejects any new value whose status is PENDING. Otherwise it rejects only when both
            // the ATT instance and the status match the cached value. Example: cached ON and new
            // ON on the same instance is rejected; the same instance turning OFF is accepted. A
            // null new value is not pending, so it falls through to the two comparisons.
            @Override
            protected boolean shouldRejectUpdate(
                    Relationship newOne,
                    Relationship cachedObject) {

                // a pending relationship doesn't change anything from the refreshable
                // perspective until it is activated.
                boolean newIsPending =
                        newOne != null && newOne.getStatus() == Relationship.Status.PENDING;

                if (newIsPending) {
                    return true;
                } else {
                    return Relationship.sameAttInstance(newOne, cachedObject) &&
                            Relationship.sameStatus(newOne, cachedObject);
                }
            }

            @Override
            protected void requestObjectInternal(Listener<Relationship> listener) {
                context.getTwinningApi().requestRelationship(listener);
            }

            // Validation reuses shouldRejectUpdate: a fetched relationship that would be rejected
            // leaves the cache as is, any other replaces it. A failed fetch asks for a later retry
            // instead of changing state.
            @Override
            protected void validateObjectInternal(final ValidationCallback<Relationship> callback) {
                // request the new object and compare it with the cached one

                context.getTwinningApi().requestRelationship(new Listener<Relationship>() {

                    @Override
                    public void onSuccessfulResponse(Relationship relationship) {
                        Relationship cachedObject = getCachedObject();
                        if (shouldRejectUpdate(relationship, cachedObject)) {
                            callback.everythingIsFine();
                        } else {
                            callback.updateToThis(relationship);
                        }
                    }

                    @Override
                    public void onGenericError(VolleyError error) {
                        callback.errorPleaseTryAgainLater();
                    }
                });
            }

            // Adds MODE_DELETE to the flags in two cases. The first is a switch from a non-null old
            // value to a different ATT instance. The second is a non-null new value that changed
            // instance or status and is now OFF. Example: old ON and new OFF on the same instance
            // adds the bit; old null and new ON returns the flags unchanged.
            @Override
            protected int modifySetMode(
                    Relationship oldValue, Relationship newValue, int flagsToFire) {
                boolean objectChanged = !Relationship.sameAttInstance(oldValue, newValue);
                if (objectChanged && oldValue != null) {
                    return flagsToFire | MODE_DELETE;
                }
                if (newValue != null && (objectChanged ||
                        !Relationship.sameStatus(oldValue, newValue)) &&
                        newValue.getStatus() == Relationship.Status.OFF) {
                    return flagsToFire | MODE_DELETE;
                }
                return flagsToFire;
            }

            @Override
            protected void onObjectChanged(Relationship oldValue, Relationship newValue) {
                LogUtil.d(TAG, "relationship changed old: " + oldValue + ", new:" + newValue);
                // The same two tests as modifySetMode. An instance change away from a non-null
                // value is reported as a deactivation before any handling of the new value. So a
                // switch to a different instance that is ON fires both onTwinningDeactivated and
                // onTwinningOn.
                boolean objectChanged = !Relationship.sameAttInstance(oldValue, newValue);
                if (objectChanged && oldValue != null) {
                    EventLog.writeEvent(1006004);
                    context.getStateService().onTwinningDeactivated();
                }

                if (newValue != null && (objectChanged ||
                        !Relationship.sameStatus(oldValue, newValue))) {
                    // Only ON counts as on. Any other changed status, including PENDING, is
                    // reported through onTwinningOff. The event written for ON differs depending
                    // on whether the instance changed or only the status did.
                    if (newValue.getStatus() == Relationship.Status.ON) {
                        context.getStateService().onTwinningOn(newValue);
                        if (objectChanged) {
                            EventLog.writeEvent(1006001);
                        } else {
                            EventLog.writeEvent(1006002);
                        }
                    } else {
                        context.getStateService().onTwinningOff(newValue);
                        EventLog.writeEvent(1006003);
                    }
                }
            }
        };
        // Conditions are added only after the cycle exists. This is also why mTwinningToken must
        // be assigned before this point: Condition.isLoaded receives the field's value now, not
        // later.
        mRelationship.setOnlyRefreshWhenNotNull(true);
        mRelationship.setValidateCadenceMillis(RELATIONSHIP_VALIDATE_CADENCE_MILLIS);
        mRelationship.addSoftCondition(Condition.isLoaded(mTwinningToken));
        // Must come after mRelationship is built, since it reads its cached object. The twinning
        // token starts blocked when no relationship is cached.
        mTwinningToken.setBlocked(mRelationship.getCachedObject() == null);

        mTguardToken = new RefreshCycle<Token>(
                context, "tguard_token", 2) {
            @Override
            protected Token newEmptyObject() {
                return new Token();
            }

            @Override
            protected void requestObjectInternal(final Listener<Token> listener) {
                // Dereferences the cached relationship without a null check, so this relies on one
                // being cached when the request runs. A PENDING relationship answers with a null
                // token rather than an error.
                final Relationship relationship = mRelationship.getCachedObject();
                if (relationship.getStatus() == Relationship.Status.PENDING) {
                    listener.onResponse(null);
                    return;
                }
                String tguardTokenValue = relationship.getTguardTokenValue();
                String tguardTokenType = relationship.getTguardTokenType();

                // A relationship lacking either the token value or its type fails the request with
                // a VolleyError.
                if (tguardTokenValue == null || tguardTokenType == null) {
                    listener.onErrorResponse(
                            new VolleyError("Relationship missing tguard"));
                } else if (!tguardTokenType.toUpperCase(Locale.US).equals("WEB")) {
                    // A token of any type other than WEB is used as it is, with Long.MAX_VALUE for
                    // both long fields.
                    listener.onResponse(new Token(
                            tguardTokenValue, Long.MAX_VALUE, Long.MAX_VALUE));
                } else {
                    // A WEB token is first converted through the auth API. The converted string is
                    // then wrapped the same way, and conversion errors reach the original listener
                    // through ConvertingListener.
                    context.getAuthApi().convertWebToNative(tguardTokenValue,
                            new ConvertingListener<String, Token>(listener) {
                                @Override
                                protected ConversionResult<Token> convert(String nativeToken) {
                                    LogUtil.d(TAG, "Got converted token: %s", nativeToken);
                                    return ConversionResult.success(new Token(
                                            nativeToken, Long.MAX_VALUE, Long.MAX_VALUE));
                                }
                            });
                }
            }

            // A failed tguard refresh requests deactivation only while a relationship is still
            // cached; with none cached there is nothing to deactivate.
            @Override
            protected void onRefreshErrorInternal() {
                // see if we need to deactivate.
                if (mRelationship.getCachedObject() != null) {
                    context.getStateService().requestDeactivation();
                }
            }
        };
        // The hard condition is built from mRelationship, which is why the relationship cycle is
        // constructed before this one.
        mTguardToken.addHardCondition(
                Condition.isLoaded(mRelationship).andIgnoreSameBackendInstancesIfHaveValue());

        // Unlike the cycles, this holder takes the Android context and a name only, and defines
        // nothing but its empty object.
        mMailboxCursor = new SyncObjectHolder<MailboxCursor>(
                context.getContext(), "mailbox_cursor") {
            @Override
            protected MailboxCursor newEmptyObject() {
                return new MailboxCursor();
            }
        };

        mPdToken = new RefreshCycle<PdToken>(context, "pd_token", 3) {
            @Override
            protected PdToken newEmptyObject() {
                return new PdToken();
            }

            @Override
            protected void requestObjectInternal(final Listener<PdToken> listener) {
                // Reads both the cached relationship and the cached tguard token, without null
                // checks, when building the request.
                context.getAuthApi().requestPdToken(
                        mRelationship.getCachedObject().getOtherDeviceNumberNoCountryCode(),
                        mTguardToken.getCachedObject(),
                        listener);
            }

            @Override
            protected void updateObjectInternal(Listener<PdToken> listener) {
                // With setSupportsUpdate(true) below, the cycle can refresh the existing token
                // through refreshPdToken instead of requesting a new one.
                context.getAuthApi().refreshPdToken(getCachedObject(), listener);
            }
        };
        mPdToken.setSupportsUpdate(true);
        mPdToken.addSoftCondition(Condition.isLoaded(mTguardToken));
        mPdToken.addHardCondition(Condition.relationshipIsOn(mRelationship));

        mPdSession = new RefreshCycle<PdSession>(
                context, "pd_session", 4) {
            @Override
            protected PdSession newEmptyObject() {
                return new PdSession();
            }

            @Override
            protected void requestObjectInternal(Listener<PdSession> listener) {
                LogUtil.d(TAG, "getting pd session");
                context.getAuthApi().requestPdSession(mTguardToken.getCachedObject(), listener);
            }
        };
        mPdSession.addSoftCondition(Condition.isLoaded(mTguardToken));
        mPdSession.addHardCondition(Condition.relationshipIsOn(mRelationship));

        mNmsCredentials = new RefreshCycle<NmsCredentials>(
                context, "nms_credentials", 5) {
            @Override
            protected NmsCredentials newEmptyObject() {
                return new NmsCredentials();
            }

            @Override
            protected void requestObjectInternal(final Listener<NmsCredentials> listener) {
                // Waits on the PD session cycle's getObject instead of reading its cache, so the
                // credential request runs only once a session is handed back.
                mPdSession.getObject(new AsyncGetter<PdSession>() {
                    @Override
                    public void onResult(PdSession pdSession) {
                        LogUtil.d(TAG, "getting nms credentials");
                        context.getAuthApi().requestNmsCredentials(
                                pdSession,
                                new ForwardingListener<NmsCredentials>(listener) {
                                    @Override
                                    public void onGenericError(VolleyError error) {
                                        // An HTTP 302 is taken as an expired PD session. The
                                        // session is cleared and the whole request is rerun, which
                                        // fetches a new session through getObject. Every other
                                        // error is forwarded to the original listener.
                                        if (error.networkResponse != null &&
                                                error.networkResponse.statusCode == 302) {
                                            LogUtil.d(TAG, "pdsession expired, refreshing it");
                                            mPdSession.clearObject();
                                            requestObjectInternal(listener);
                                        } else {
                                            super.onGenericError(error);
                                        }
                                    }
                                }
                        );
                    }
                });
            }

            @Override
            protected void onObjectChanged(
                    NmsCredentials oldValue, NmsCredentials newValue) {
                super.onObjectChanged(oldValue, newValue);
                // The super call runs first. A new background SearchAction is started only when
                // the stored initial sync status equals 2.
                if (context.getGeneralPreferences().getInitialSyncStatus() == 2) {
                    // credentials changed, so run a background search to sync again.
                    context.getRequestBookkeeper().startAction(new SearchAction(false));
                }
            }
        };
        mNmsCredentials.addSoftCondition(Condition.isLoaded(mPdSession));
        mNmsCredentials.addHardCondition(Condition.relationshipIsOn(mRelationship));

        mDefaultChannel = new RefreshCycle<Channel>(context, "default_channel", 6) {
            @Override
            protected Channel newEmptyObject() {
                return new Channel();
            }

            @Override
            protected void requestObjectInternal(Listener<Channel> listener) {
                LogUtil.d(TAG, "getting notification channel");
                // Asks for a channel with the fixed lifetime above; the voicemail channel differs
                // in its first argument and passes null where this passes "x-wap-application".
                context.getChannelApi().createChannel(
                        "OMAPush",
                        CHANNEL_LIFETIME_SECONDS,
                        "x-wap-application",
                        listener);
            }

            @Override
            protected void deleteObjectInternal(Channel oldObject, Listener listener) {
                LogUtil.d(TAG, "deleting notification channel");
                context.getChannelApi().deleteChannel(oldObject, listener);
            }
        };
        // 0.7777778 is about 7/9, the same value set for the voicemail channel.
        mDefaultChannel.setRefreshAfterFraction(0.7777778f);
        mDefaultChannel.addSoftCondition(Condition.isLoaded(mTwinningToken));

        mTwinningSubscription = new RefreshCycle<Subscription>(
                context, "twinning_subscription", 7) {
            @Override
            protected Subscription newEmptyObject() {
                return new Subscription();
            }

            @Override
            protected void requestObjectInternal(Listener<Subscription> listener) {
                // Reads the default channel's cached object, which the hard condition below ties
                // to that channel being loaded.
                context.getTwinningApi().createSubscription(
                        mDefaultChannel.getCachedObject(), listener);
            }

            @Override
            protected void deleteObjectInternal(Subscription oldObject, Listener listener) {
                context.getTwinningApi().deleteSubscription(oldObject, listener);
            }
        };
        mTwinningSubscription.addHardCondition(Condition.isLoaded(mDefaultChannel));

        mNmsSubscription = new RefreshCycle<Subscription>(
                context, "nms_subscription", 8) {
            @Override
            protected Subscription newEmptyObject() {
                return new Subscription();
            }

            @Override
            protected void requestObjectInternal(final Listener<Subscription> listener) {
                // pass the last known restart token, if any.
                MailboxCursor oldCursor = mMailboxCursor.getObject();

                context.getNmsNotificationApi().createSubscription(
                        mDefaultChannel.getCachedObject(),
                        oldCursor != null ? oldCursor.getRestartToken() : null,
                        listener);
            }

            @Override
            protected void updateObjectInternal(Listener<Subscription> listener) {
                // Prefers the cursor's restart token and falls back to the one in the cached
                // subscription. The fallback dereferences the cached subscription without a null
                // check.
                MailboxCursor oldCursor = mMailboxCursor.getObject();
                Subscription oldObjectHoldingRestartToken = getCachedObject();
                context.getNmsNotificationApi().updateSubscription(
                        getCachedObject(),
                        oldCursor != null ? oldCursor.getRestartToken() :
                            oldObjectHoldingRestartToken.getRestartToken(),
                        listener);
            }

            @Override
            protected void deleteObjectInternal(Subscription oldObject, Listener listener) {
                context.getNmsNotificationApi().deleteSubscription(oldObject, listener);
            }

            @Override
            protected void validateObjectInternal(final ValidationCallback callback) {
                // Checks whether the subscription on the server has expired; if so,
                // refresh it right away, otherwise keep it.

                Subscription current = getCachedObject();
                // With nothing cached there is nothing to check on the server, so validation ends
                // here.
                if (current == null) {
                    callback.everythingIsFine();
                    return;
                }

                // Here a successful response means the subscription has expired and triggers an
                // immediate refresh. An error keeps the current one.
                context.getNmsNotificationApi().checkSubscriptionHasExpired(current, new Listener() {
                    @Override
                    public void onSuccessfulResponse(Object response) {
                        callback.pleaseRefreshNow();
                    }

                    @Override
                    public void onGenericError(VolleyError error) {
                        callback.everythingIsFine();
                    }
                });
            }

            @Override
            public void onObjectChanged(Subscription oldValue, Subscription newValue) {
                super.onObjectChanged(oldValue, newValue);
                // Stores the new subscription's restart token and index in the cursor so later
                // create or update calls can pass them. A null new value leaves the cursor as it
                // was.
                if (newValue != null) {
                    mMailboxCursor.setObject(new MailboxCursor(
                            newValue.getRestartToken(), newValue.getIndex()));
                }
            }
        };
        // Registers update support, the 3-hour validate cadence, two hard conditions (default
        // channel loaded, relationship on) and one soft condition (PD token loaded).
        mNmsSubscription.setSupportsUpdate(true);
        mNmsSubscription.setValidateCadenceMillis(NMS_SUBSCRIPTION_VALIDATE_CADENCE_MILLIS);
        mNmsSubscription.addHardCondition(Condition.isLoaded(mDefaultChannel));
        mNmsSubscription.addHardCondition(Condition.relationshipIsOn(mRelationship));
        mNmsSubscription.addSoftCondition(Condition.isLoaded(mPdToken));

        mVoicemailChannel = new RefreshCycle<Channel>(context, "voicemail_channel", 9) {
            @Override
            protected Channel newEmptyObject() {
                return new Channel();
            }

            @Override
            protected void requestObjectInternal(Listener<Channel> listener) {
                LogUtil.d(TAG, "getting voicemail notification channel");
                context.getChannelApi().createChannel(
                        "SMSPush",
                        CHANNEL_LIFETIME_SECONDS,
                        null,
                        listener);
            }

            @Override
            protected void deleteObjectInternal(Channel oldObject, Listener listener) {
                LogUtil.d(TAG, "deleting voicemail notification channel");
                context.getChannelApi().deleteChannel(oldObject, listener);
            }
        };
        mVoicemailChannel.setRefreshAfterFraction(0.7777778f);
        // Unlike the default channel, this one also has a hard condition on the relationship being
        // on.
        mVoicemailChannel.addHardCondition(Condition.relationshipIsOn(mRelationship));
        mVoicemailChannel.addSoftCondition(Condition.isLoaded(mTwinningToken));

        mVoicemailSubscription = new RefreshCycle<Subscription>(
                context, "voicemail_subscription", 10) {
            @Override
            protected Subscription newEmptyObject() {
                return new Subscription();
            }

            @Override
            protected void requestObjectInternal(Listener<Subscription> listener) {
                LogUtil.d(TAG, "getting voicemail subscription");
                context.getVoicemailNotificationApi().createSubscription(
                        mVoicemailChannel.getCachedObject(), listener);
            }

            @Override
            protected void deleteObjectInternal(Subscription oldObject, Listener listener) {
                context.getVoicemailNotificationApi().deleteSubscription(oldObject, listener);
            }
        };
        // The voicemail subscription needs its own channel loaded and has the PD token as a soft
        // condition.
        mVoicemailSubscription.addHardCondition(Condition.isLoaded(mVoicemailChannel));
        mVoicemailSubscription.addSoftCondition(Condition.isLoaded(mPdToken));
    }

    /** @param includingTguardToken whether the tguard token is cleared as well. */
    public void clearData(boolean includingTguardToken) {
        // Clears every cycle and the mailbox cursor except the PD token cycle, which is left as it
        // is. The tguard token is cleared only on request.
        mTwinningToken.clearObject();
        if (includingTguardToken) {
            mTguardToken.clearObject();
        }
        mRelationship.clearObject();
        // With the cursor cleared, the next NMS subscription create passes a null restart token.
        mMailboxCursor.clearObject();
        mPdSession.clearObject();
        mNmsCredentials.clearObject();

        mDefaultChannel.clearObject();
        mTwinningSubscription.clearObject();
        mNmsSubscription.clearObject();

        mVoicemailChannel.clearObject();
        mVoicemailSubscription.clearObject();
    }

    public RefreshCycle<Token> getTwinningToken() {
        return mTwinningToken;
    }

    public SyncObjectHolder<MailboxCursor> getMailboxCursor() {
        return mMailboxCursor;
    }

    public RefreshCycle<Relationship> getRelationship() {
        return mRelationship;
    }

    /**
     * May return null; the constructor blocks the twinning token in exactly that case.
     */
    public Relationship getCachedRelationship() {
        return mRelationship.getCachedObject();
    }

    public RefreshCycle<PdToken> getPdToken() {
        return mPdToken;
    }

    public RefreshCycle<PdSession> getPdSession() {
        return mPdSession;
    }

    public RefreshCycle<NmsCredentials> getNmsCredentials() {
        return mNmsCredentials;
    }

    public RefreshCycle<Subscription> getNmsSubscription() {
        return mNmsSubscription;
    }

    public void restartNmsSubscription() {
        // Delegates to the NMS subscription cycle's refreshOnUserAction.
        mNmsSubscription.refreshOnUserAction();
    }

    /** Deletes a relationship that already exists on the network, if any.
     *
     *  Must only be called while the twinning token is blocked. */
    public void deletePossibleNetworkRelationship() {
        // The precondition is checked before anything changes, so a call while the token is
        // unblocked throws and leaves all state as it was.
        if (!mTwinningToken.getIsBlocked()) {
            throw new IllegalStateException("Must only be called when nothing is active.");
        }
        // Unblocks the twinning token itself while blocking its dependencies for the duration of
        // the lookup.
        mTwinningToken.setBlocked(false);
        mTwinningToken.setDependenciesBlocked(true);

        // The request started here is finished in deletePossibleNetworkRelationshipDone. Every
        // branch below ends there: deleted, delete failed, none found and lookup failed.
        mContext.getRequestBookkeeper().startingRequest("clearRelationshipOnFirstBoot");
        mContext.getTwinningApi().requestRelationship(new Listener<Relationship>() {
            @Override
            public void onSuccessfulResponse(Relationship relationship) {
                // A null response means no relationship exists on the network, so there is nothing
                // to delete.
                if (relationship != null) {
                    LogUtil.d(TAG, "found pre-existing relationship, deleting");
                    mContext.getTwinningApi().deleteRelationship(relationship, new Listener() {
                        @Override
                        public void onSuccessfulResponse(Object response) {
                            LogUtil.d(TAG, "pre-existing relationship delete, success!");
                            deletePossibleNetworkRelationshipDone("clearRelationshipOnFirstBoot");
                        }

                        @Override
                        public void onGenericError(VolleyError error) {
                            LogUtil.e("Error deleting pre-existing relationship", error);
                            deletePossibleNetworkRelationshipDone("clearRelationshipOnFirstBoot");
                        }
                    });
                } else {
                    LogUtil.d(TAG, "no pre-existing relationship");
                    deletePossibleNetworkRelationshipDone("clearRelationshipOnFirstBoot");
                }
            }

            @Override
            public void onGenericError(VolleyError error) {
                // the relationship state is unknown, so it can't be deleted; just finish.
                LogUtil.e("Error checking network relationship state", error);
                deletePossibleNetworkRelationshipDone("clearRelationshipOnFirstBoot");
            }
        });
    }

    /**
     * Restores the blocked state this method requires of its caller. It finishes the bookkeeping
     * request, re-blocks the twinning token, drops its value with setObject(null, DEFAULT_MODE) and
     * unblocks the dependencies.
     */
    private void deletePossibleNetworkRelationshipDone(String actionName) {
        mContext.getRequestBookkeeper().finishedRequest(actionName);
        mTwinningToken.setBlocked(true);
        mTwinningToken.setObject(null, RefreshCycle.DEFAULT_MODE);
        mTwinningToken.setDependenciesBlocked(false);
    }

    /** Public method for kicking off notification channel and subscription checks. */
    public void checkSubscriptions() {
        LogUtil.d(TAG, "trying to ensure notification channels and subscriptions up");

        // Passes no getter, so the channel objects are fetched or refreshed without a callback.
        // The NMS subscription and the relationship are then validated against the server.
        mDefaultChannel.getObject(null);
        mVoicemailChannel.getObject(null);
        mNmsSubscription.validateAsync();
        mRelationship.validateAsync();
    }

    /** Kicks the twinning token and watches the default channel and the twinning
     *  subscription. */
    public void doPreactivationCascade(SemanticListener callback) {
        // Watches only the default channel and the twinning subscription. The default channel has
        // the twinning token as a soft condition, and the subscription has the channel as a hard
        // condition.
        new CascadeObserver(callback).
                kick(mTwinningToken).watch(mDefaultChannel).watch(mTwinningSubscription).start();
    }

    /** Kicks the twinning token and watches everything that depends on it. */
    public void observeTwinningOnCascade(SemanticListener callback) {
        // Watches all nine cycles downstream of the twinning token, from the channels and tguard
        // token through the PD and NMS objects to the voicemail subscription.
        new CascadeObserver(callback).
                kick(mTwinningToken).
                watch(mDefaultChannel).
                watch(mTwinningSubscription).
                watch(mTguardToken).
                watch(mPdToken).
                watch(mPdSession).
                watch(mNmsCredentials).
                watch(mNmsSubscription).
                watch(mVoicemailChannel).
                watch(mVoicemailSubscription).
                start();
    }
}
