/*
 * Shows the chat for one alert and, if the alert was active when the fragment was created, polls
 * its state every three seconds through the supplied ActiveAlertChecker. Each poll calls
 * refreshAlert, and its callback feeds alertUpdated, which shows the new alert and, once the
 * checker reports the alert ended, tells the AlertEndListener and stops the timer. The same end
 * handling also runs from onResume and from an ALERT_END push notification. Which menu is built,
 * whether the input bar is shown and how the audio conference starts all depend on whether the
 * alert is active and on the user's roles in its org unit.
 */
package swipe.android.titanHst.fragments.alerts;

import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.SpannableString;
import android.text.style.ForegroundColorSpan;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.View;
import android.view.ViewGroup;

import java.util.Timer;
import java.util.TimerTask;

import swipe.android.titanHst.R;
import swipe.android.titanHst.activities.main.CallType;
import swipe.android.titanHst.activities.main.VoiceCallHolder;
import swipe.android.titanHst.api.AlertsApi;
import swipe.android.titanHst.api.ApiCache;
import swipe.android.titanHst.model.TitanMembership;
import swipe.android.titanHst.model.TitanPushNotification;
import swipe.android.titanHst.model.alerts.TitanAlert;
import swipe.android.titanHst.utils.TitanUtils;

public class ViewAlertChatFragment extends AlertChatFragment {

    /**
     * Non-null only while polling; alertUpdated and onResume read null as polling stopped and then
     * do nothing.
     */
    private Timer alertRefreshTimer;
    private AlertEndListener endListener;
    /**
     * Set while the start-conference request is in flight so a second tap is ignored, and cleared
     * at the end of its callback.
     */
    private boolean isStartingCall = false;
    /**
     * Captured from the alert at construction and never changed afterwards, so it still decides
     * polling and input visibility after the alert ends.
     */
    private boolean initiallyActive = false;
    /**
     * Set before refreshAlert and cleared in alertUpdated, so ticks that fire while a refresh is
     * pending are skipped rather than stacking requests.
     */
    private volatile boolean isRefreshingAlert = false;
    /**
     * Volatile because the timer thread reads it while onDestroy clears it on the main thread.
     */
    private volatile ActiveAlertChecker alertChecker;

    /**
     * Only the alert goes into the argument bundle; the listener, the checker and the initial
     * active state are set directly on the new instance.
     */
    public static ViewAlertChatFragment newInstance(TitanAlert alert, AlertEndListener listener, ActiveAlertChecker alertChecker) {
        Bundle args = new Bundle();

        args.putSerializable("ALERT", alert);

        ViewAlertChatFragment fragment = new ViewAlertChatFragment();
        fragment.alertChecker = alertChecker;
        fragment.endListener = listener;
        fragment.initiallyActive = alert.isActive();
        fragment.setArguments(args);

        return fragment;
    }


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The first tick comes after 3000 ms and later ticks every 3000 ms, all on the Timer's own
        // background thread rather than the main thread.
        if (initiallyActive) {
            if (alertRefreshTimer == null) {
                alertRefreshTimer = new Timer();
            }
            alertRefreshTimer.schedule(new TimerTask() {
                @Override
                public void run() {
                    doAlertRefresh();
                }
            }, 3000, 3000);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = super.onCreateView(inflater, container, savedInstanceState);

        // For an alert that was already inactive, the input bar and its divider are hidden so no
        // new message can be typed.
        if (v != null && !initiallyActive) {
            inputView.setVisibility(View.GONE);
            v.findViewById(R.id.input_divider).setVisibility(View.GONE);
        }
        return v;
    }

    private void doAlertRefresh() {
        // Copied to a local so that onDestroy nulling the field between the check and the call
        // cannot leave the call on null.
        final ActiveAlertChecker checker = alertChecker;
        if (isRefreshingAlert || checker == null) {
            return;
        }
        isRefreshingAlert = true;
        final ViewAlertChatFragment fragment = this;
        checker.refreshAlert(alert, alert -> {
            fragment.alertUpdated(alert);
        });
    }

    private void alertUpdated(TitanAlert alert) {

        // A null timer means stopTimer already ran, so a result that arrives after the end or
        // after destroy is dropped.
        if (alertRefreshTimer == null) {
            return;
        }

        updateAlert(alert);
        // Cleared only after the update, so the next tick may start a new refresh.
        isRefreshingAlert = false;

        boolean stillActive = alertChecker.alertStillActive(alert);

        // With no listener set, an ended alert neither stops the timer nor updates the animations,
        // and polling continues.
        if (!stillActive && endListener != null) {
            endListener.alertEnded(alert);
            stopTimer();
            return;
        }

        if (stillActive) {
            updateMenuAnimations();
        }
    }

    @Override
    public void onDestroy() {
        // The timer is stopped and the checker dropped, so later ticks and pending results find
        // nothing to act on.
        stopTimer();
        alertChecker = null;

        // The call is ended only when the alert is no longer active and the activity's current
        // call is this alert's conference; an active alert's call keeps running after the chat
        // closes.
        if (!this.alert.isActive() && getActiveAudioCall() != null && getActiveAudioCall().equals(alert.getId()) && getActivity() instanceof VoiceCallHolder) {
            ((VoiceCallHolder) getActivity()).endCall();
        }
        super.onDestroy();
    }

    @Override
    public void onResume() {
        super.onResume();

        // Catches an alert that ended while the fragment was paused, but only while polling is on;
        // with no listener nothing happens and the timer keeps running.
        if (alertRefreshTimer != null && alertChecker != null && !alertChecker.alertStillActive(this.alert)) {
            if (endListener != null) {
                endListener.alertEnded(this.alert);
                stopTimer();
            }
        }
    }

    @Override
    public void inflateMenu(Menu menu, MenuInflater inflater) {

        if (alert == null) {
            return;
        }

        // The org unit's invitation roles give the start value, and each membership in that unit
        // can override it. An invitation-only role sets it to false, a role that receives alerts
        // sets it to true, and the last matching membership wins: [receives, invitation-only] ends
        // false, the reverse order ends true.
        boolean showMoreMenu = alert.getOrgUnit().hasReceiveAlertInvitationRoles();

        if (showMoreMenu) {

            for (TitanMembership membership : getCurrentUser().getMemberships(alert.getOrgUnit())) {
                if (membership.role.receiveAlertInvitations && !membership.role.receivesAlerts) {
                    showMoreMenu = false;
                    continue;
                }

                if (membership.role.receivesAlerts) {
                    showMoreMenu = true;
                }
            }
        }

        if (alert.isActive() && showMoreMenu) {
            inflater.inflate(R.menu.more_alert_chat_menu, menu);
        } else {
            inflater.inflate(R.menu.alert_chat_menu, menu);
        }

        // The call and more items are kept in fields so updateMenuAnimations can reach them later.
        if (alert.isActive()) {
            audioMenu = menu.findItem(R.id.audio);
            videoMenu = menu.findItem(R.id.video);

            if (showMoreMenu) {
                moreMenu = menu.findItem(R.id.more);
                addUserMenu = menu.findItem(R.id.add_or_remove_users);

                // The cancel item is shown only when TalkBack is on, and then its title is drawn
                // in titanRed.
                if (!TitanUtils.isAccessibilityTalkBackEnabled()) {
                    menu.findItem(R.id.cancel).setVisible(false);
                } else {
                    SpannableString cancel = new SpannableString(getResources().getString(R.string.cancel));
                    cancel.setSpan(new ForegroundColorSpan(getResources().getColor(R.color.titanRed)), 0, cancel.length(), 0);
                    menu.findItem(R.id.cancel).setTitle(cancel);
                }
            } else {
                menu.removeItem(R.id.add_or_remove_users);
            }

        } else {
            // An ended alert loses the audio, video and add-or-remove-users items from whichever
            // menu was inflated.
            menu.removeItem(R.id.video);
            menu.removeItem(R.id.audio);
            menu.removeItem(R.id.add_or_remove_users);
        }

        // The menu animations are posted to the main looper to run 400 ms after the menu is built.
        Handler handler = new Handler(Looper.getMainLooper());
        handler.postDelayed(this::updateMenuAnimations, 400);
    }

    @Override
    public void startAlertConference() {

        String activeCallId = getActiveAudioCall();

        // If TitanUtils reports a call already active on the activity, the method shows an error
        // and stops before any other check.
        if (TitanUtils.isCallActive(getActivity())) {
            showError(R.string.error_user_on_call_alert_audio_message);
            return;
        }

        // Because isInActiveCall is checked on its own, being in a call for this same alert also
        // leads to the prompt. If the user accepts, the current call ends and this method runs
        // again later, when all these checks repeat.
        if ((activeCallId != null && !activeCallId.equals(this.alert.getId())) || isInActiveCall()) {
            promptUserToSwitchCalls(this::startAlertConference);
            return;
        }

        // The activity already holds this alert's call id, so the call is restarted locally with a
        // null token and no server request.
        if (activeCallId != null && activeCallId.equals(this.alert.getId())) {

            if (getActivity() != null && getActivity() instanceof VoiceCallHolder) {
                // The title is the sender name followed by "'s " and the alert string; when the
                // current user sent the alert, the your_alert string replaces it.
                String displayName = alert.getSenderName() + "'s " + getActivity().getString(R.string.alert);
                if (alert.getSenderId().equals(this.getCurrentUser().id)) {
                    displayName = getActivity().getString(R.string.your_alert);
                }

                ((VoiceCallHolder) getActivity()).startCall(CallType.ALERT, this.alert, alert.getId(), null, displayName, alert.getOrgUnit().name);
            }
            return;
        }

        if (isStartingCall) {
            return;
        }

        showLoadingView();

        isStartingCall = true;

        // The server response must carry a token under "twilioToken". Any exception while reading
        // it is shown as an audio error, and a host that is not a VoiceCallHolder gets no call.
        ApiCache.coreApi(alert.getOrgUnit().core, AlertsApi.class).startAlertConference(alert, (success, response) -> {
            hideLoadingView();

            if (success && response != null) {
                try {
                    String token = response.getString("twilioToken");

                    if (getActivity() != null && getActivity() instanceof VoiceCallHolder) {
                        String displayName = alert.getSenderName() + "'s " + getActivity().getString(R.string.alert);
                        if (alert.getSenderId().equals(this.getCurrentUser().id)) {
                            displayName = getActivity().getString(R.string.your_alert);
                        }

                        ((VoiceCallHolder) getActivity()).startCall(CallType.ALERT, this.alert, alert.getId(), token, displayName, alert.getOrgUnit().name);
                    }
                } catch (Exception e) {
                    showError(R.string.audio_error);
                }
            } else {
                showError(R.string.audio_error);
            }

            // Reached on every path through the callback, so a failed attempt can be retried.
            isStartingCall = false;
        });
    }

    @Override
    public void receivedPushNotification(TitanPushNotification notification) {

        // Only an ALERT_END notification whose subType equals this alert's id ends the chat; other
        // notifications are ignored.
        if ((notification.type == TitanPushNotification.PushNotificationType.ALERT_END && alert.getId().equals(notification.subType)) && endListener != null) {
            endListener.alertEnded(this.alert);
            stopTimer();
        }
    }


    /**
     * Can be called repeatedly; after the first call the timer is null, and the other methods read
     * that null as polling over.
     */
    private void stopTimer() {

        if (alertRefreshTimer != null) {
            alertRefreshTimer.cancel();
            alertRefreshTimer = null;
        }
    }

}
