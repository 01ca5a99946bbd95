/*
 * Shows the chat for one medical request and, when the request was active at creation, polls its
 * state every three seconds on a Timer. Each poll asks the checker to refresh the request and
 * stores the result. It then either reports the end to the listener and stops the timer, or
 * updates the ongoing-video state. A resolved-alert push for this request's id, or a resume that
 * finds the request inactive, also reports the end. Requests inactive at creation get a read-only
 * chat without the input row, with a recordings menu item when files exist.
 */
package swipe.android.titanHst.fragments.tmed;

import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;

import java.util.Timer;
import java.util.TimerTask;

import swipe.android.titanHst.R;
import swipe.android.titanHst.model.TitanPushNotification;
import swipe.android.titanHst.model.tmed.TitanMedicalRequest;

public class ViewMedicalRequestChatFragment extends MedicalRequestChatFragment {
    private static final String TAG = ViewMedicalRequestChatFragment.class.getSimpleName();
    private ActiveMedicalRequestChecker medicalRequestChecker;
    private MedicalRequestEndListener endListener;
    private Timer medicalRequestRefreshTimer;
    /**
     * Captured once in newInstance; later state changes neither restore the input row nor start
     * polling.
     */
    private boolean initiallyActive = false;
    /**
     * Volatile because the Timer thread sets it and the refresh callback clears it; it keeps a new
     * refresh from starting while one is pending.
     */
    private volatile boolean isRefreshingAlert = false;

    public static ViewMedicalRequestChatFragment newInstance(
            TitanMedicalRequest medicalRequest,
            MedicalRequestEndListener medicalRequestEndListener,
            ActiveMedicalRequestChecker medicalRequestChecker) {
        // The bundle stays empty; the request, checker and listener live only in fields set here.
        Bundle arguments = new Bundle();
        ViewMedicalRequestChatFragment fragment = new ViewMedicalRequestChatFragment();
        fragment.medicalRequest = medicalRequest;
        fragment.medicalRequestChecker = medicalRequestChecker;
        fragment.endListener = medicalRequestEndListener;
        fragment.initiallyActive = medicalRequest.isActive();
        fragment.setArguments(arguments);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        if (initiallyActive) {
            if (medicalRequestRefreshTimer == null) {
                medicalRequestRefreshTimer = new Timer();
            }

            // First run after 3000 ms, then every 3000 ms, on the Timer's own background thread.
            medicalRequestRefreshTimer.schedule(
                    new TimerTask() {
                        @Override
                        public void run() {
                            doAlertRefresh();
                        }
                    },
                    3000,
                    3000);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = super.onCreateView(inflater, container, savedInstanceState);

        if (view != null && !initiallyActive) {
            inputView.setVisibility(View.GONE);
            view.findViewById(R.id.input_divider).setVisibility(View.GONE);
        }
        reloadOptionsMenu();
        return view;
    }

    private void doAlertRefresh() {
        // The checker is read into a local because onDestroy may null the field while this runs on
        // the Timer thread.
        ActiveMedicalRequestChecker checker = medicalRequestChecker;
        if (isRefreshingAlert || checker == null) {
            return;
        }

        isRefreshingAlert = true;
        checker.refreshMedicalRequest(medicalRequest, this::alertUpdated);
    }

    private void alertUpdated(TitanMedicalRequest refreshedRequest) {
        // A stopped timer means the request ended or the fragment was destroyed, so late refresh
        // results are ignored.
        if (medicalRequestRefreshTimer == null) {
            return;
        }

        updateMedicalRequest(refreshedRequest);
        isRefreshingAlert = false;

        // When inactive and no listener is set, neither branch runs and polling continues.
        boolean isActive = medicalRequestChecker.medicalRequestStillActive(refreshedRequest);
        if (!isActive && endListener != null) {
            endListener.medicalRequestEnded(refreshedRequest);
            stopTimer();
        } else if (isActive) {
            setOngoingVideoCall(refreshedRequest.isOngoingVideo());
        }
    }

    @Override
    public void onDestroy() {
        stopTimer();
        medicalRequestChecker = null;
        super.onDestroy();
    }

    @Override
    public void onResume() {
        super.onResume();
        // Catches a request that ended while the fragment was not resumed.
        if (initiallyActive
                && medicalRequestChecker != null
                && !medicalRequestChecker.medicalRequestStillActive(medicalRequest)
                && endListener != null) {
            endListener.medicalRequestEnded(medicalRequest);
        }
    }

    @Override
    public void inflateMenu(Menu menu, MenuInflater inflater) {
        if (medicalRequest == null) return;

        inflater.inflate(R.menu.tmed_chat_menu, menu);
        MenuItem recordingItem = menu.findItem(R.id.recording);
        if (medicalRequest.isActive()) {
            videoMenu = menu.findItem(R.id.video);
        } else {
            menu.removeItem(R.id.video);
            if (!medicalRequest.getFiles().isEmpty()) {
                recordingItem.setVisible(true);
            }
        }

        // Applies the stored ongoing-video state 400 ms later on the main thread.
        new Handler(Looper.getMainLooper())
                .postDelayed(
                        () -> setOngoingVideoCall(medicalRequest.isOngoingVideo()),
                        400);
    }

    @Override
    public void receivedPushNotification(TitanPushNotification notification) {
        // The push's subType carries the id of the resolved request.
        if (notification.type == TitanPushNotification.PushNotificationType.MEDICAL_ALERT_RESOLVED
                && medicalRequest.getId().equals(notification.subType)
                && endListener != null) {
            endListener.medicalRequestEnded(medicalRequest);
            stopTimer();
        }
    }

    /**
     * The field is nulled after cancel so alertUpdated ignores pending callbacks and repeated
     * calls do nothing.
     */
    private void stopTimer() {
        if (medicalRequestRefreshTimer != null) {
            medicalRequestRefreshTimer.cancel();
            medicalRequestRefreshTimer = null;
        }
    }
}
