/*
 * Shows the result of a completed screening questionnaire as a tinted, swipeable pager, either for
 * the signed-in user (backed by a ScreeningsStore) or for a group member (identified by a
 * TitanIdentifier). Each factory sets one of these sources and nulls the other. onCreate builds
 * the adapter. onCreateView then refreshes the questionnaire from the store, tints the background
 * by pass or fail, starts an asynchronous load of the QR code, proof URLs and timestamp, and wires
 * the pager. Proof pages stay locked until the user accepts a consent alert, and swiping back to
 * page 0 locks them again.
 */
package swipe.android.titanHst.fragments.questionnaire;

import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.viewpager.widget.ViewPager;

import java.util.Date;

import org.apache.commons.lang3.StringUtils;
import org.json.JSONObject;

import swipe.android.titanHst.R;
import swipe.android.titanHst.adapters.ScreeningResultsAdapter;
import swipe.android.titanHst.api.ApiCache;
import swipe.android.titanHst.api.QuestionnaireApi;
import swipe.android.titanHst.data.ScreeningsStore;
import swipe.android.titanHst.fragments.base.BaseFragment;
import swipe.android.titanHst.model.TitanIdentifier;
import swipe.android.titanHst.model.TitanOrgUnit;
import swipe.android.titanHst.model.TitanRole;
import swipe.android.titanHst.model.questionnaire.TitanQuestionnaire;
import swipe.android.titanHst.model.questionnaire.TitanQuestionnaireResult;
import swipe.android.titanHst.views.AlertView;
import swipe.android.titanHst.views.LockableViewPager;
import swipe.android.titanHst.views.PageDotsView;

public class ScreeningResultsFragment extends BaseFragment {

    private static final String TAG = ScreeningResultsFragment.class.getSimpleName();

    private LockableViewPager covidResultsViewPager;
    private ScreeningResultsAdapter pagerAdapter;
    private PageDotsView pageDots;
    private Button showProofButton;
    /**
     * Set in the factory but recomputed in onCreateView, because the store may hold a newer copy
     * with a different status.
     */
    private boolean hasFailedQuestionnaire;

    /**
     * When true, the result prompt is shown even if the questionnaire has no custom message; it
     * then falls back to the thank-you text.
     */
    private boolean fromScreeningFragment = false;

    private TitanQuestionnaire questionnaire;
    private ScreeningsStore questionnaireStore;
    private TitanIdentifier groupUserMember;

    /**
     * Factory for the user's own result. The store is later used both to fetch a fresher
     * questionnaire and to load its results.
     */
    public static ScreeningResultsFragment newInstance(TitanQuestionnaire questionnaire, ScreeningsStore questionnaireStore, boolean fromScreeningFragment) {
        ScreeningResultsFragment fragment = new ScreeningResultsFragment();
        fragment.hasFailedQuestionnaire = questionnaire.getCompletionStatus() == TitanQuestionnaire.TitanQuestionnaireCompletionStatus.FAILED;
        fragment.questionnaire = questionnaire;
        fragment.questionnaireStore = questionnaireStore;
        fragment.groupUserMember = null;
        fragment.fromScreeningFragment = fromScreeningFragment;
        return fragment;
    }

    /**
     * Factory for a group member's result. The answers are fetched from the questionnaire's core
     * API using the member's id.
     */
    public static ScreeningResultsFragment newInstance(TitanQuestionnaire questionnaire, TitanIdentifier groupUserMember, boolean fromScreeningFragment) {
        ScreeningResultsFragment fragment = new ScreeningResultsFragment();
        fragment.hasFailedQuestionnaire = questionnaire.getCompletionStatus() == TitanQuestionnaire.TitanQuestionnaireCompletionStatus.FAILED;
        fragment.questionnaire = questionnaire;
        fragment.groupUserMember = groupUserMember;
        fragment.questionnaireStore = null;
        fragment.fromScreeningFragment = fromScreeningFragment;
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Built before the view exists, so the name and org text come from the questionnaire and
        // source given to the factory.
        pagerAdapter = new ScreeningResultsAdapter(getContext(), questionnaire, getUserNameText(), getOrgText());
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_covid_screening_results, container, false);

        ConstraintLayout layout =  view.findViewById(R.id.results_layout);
        showProofButton = view.findViewById(R.id.show_proof_btn);
        pageDots = view.findViewById(R.id.page_dots);

        // Prefers the store's copy when the store knows this id; otherwise the questionnaire
        // passed in is kept.
        if (questionnaireStore != null && questionnaireStore.getQuestionnaire(questionnaire.getId()) != null) {
            questionnaire = questionnaireStore.getQuestionnaire(questionnaire.getId());
        }
        if (questionnaire == null) {
            showError();
        } else {
            hasFailedQuestionnaire = questionnaire.getCompletionStatus() == TitanQuestionnaire.TitanQuestionnaireCompletionStatus.FAILED;

            if (getContext() != null) {
                // Red tint for a failed questionnaire, green for any other completion status.
                int color_id = hasFailedQuestionnaire ? R.color.titan_red_transparent : R.color.titan_green_transparent;
                layout.setBackgroundColor(getContext().getResources().getColor(color_id));
            }

            // The load path follows the source. If neither source is set, nothing is loaded and
            // the adapter keeps its initial state.
            if (questionnaireStore != null) {
                getMediaForSelf();
            } else if (groupUserMember != null) {
                getQRMediaForGroupUser();
            }

            covidResultsViewPager = (LockableViewPager) view.findViewById(R.id.view_pager);

            // Keeps up to five pages on each side of the current one alive, so swiping does not
            // rebuild them.
            covidResultsViewPager.setOffscreenPageLimit(5);
            covidResultsViewPager.setAdapter(pagerAdapter);

            covidResultsViewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
                @Override
                public void onPageSelected(int position) {
                    // nowViewingPage decides locking and button visibility before the matching dot
                    // is highlighted.
                    ScreeningResultsFragment.this.nowViewingPage(position);
                    pageDots.selectDotAtIndex(position);
                }

                @Override
                public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) { }
                @Override
                public void onPageScrollStateChanged(int state) {}
            });

            // show custom prompt half a second after the screen displays
            // if there is an alert message for this type of questionnaire, or if coming from the screening fragment
            if ((StringUtils.isNotEmpty(questionnaire.getCustomFailedMessage()) && hasFailedQuestionnaire)
                    || (StringUtils.isNotEmpty(questionnaire.getCustomSuccessMessage()) && !hasFailedQuestionnaire)
                    || fromScreeningFragment) {
                // Posted on the view with a 500 ms delay; showCustomPrompt returns early if the
                // fragment has no context by then.
                view.postDelayed(this::showCustomPrompt, 500);
            }

            reloadOptionsMenu();
        }

        return view;
    }

    private void getQRMediaForGroupUser() {
        showLoadingView();
        // The callback ignores the success flag and passes the response straight to the parser,
        // which handles a null response.
        ApiCache.coreApi(questionnaire.getCore(), QuestionnaireApi.class).getQuestionnaireAnswersForGroupMember(questionnaire, groupUserMember.id, (success, response) ->
                this.getQRCodeForGroupMember(response));
    }

    private void getMediaForSelf() {
        showLoadingView();
        // Replaces the questionnaire with the copy carrying the user's results, then fills the
        // adapter from it.
        questionnaireStore.getQuestionnaireResults(questionnaire.getId(), questionnaire -> {
            hideLoadingView();
            this.questionnaire = questionnaire;
            this.showMedia();
        });
    }

    /*
     Get media from user result, if available
     */
    private void showMedia() {
        // Stays null when there is no user result, which clears the QR code below.
        String qrUrl = null;
        TitanQuestionnaireResult result = questionnaire.getUserResult();

        if (result != null) {
            qrUrl = result.getQrMediaURL();

            if (result.isVaccinePassportSubmitted()) {
                pagerAdapter.setVaccineProofUrl(result.getVaccinePassportURL());
            }

            if (result.isCovidTestResultSubmitted()) {
                pagerAdapter.setCovidTestResultUrl(result.getCovidTestResultURL());
            }

            pagerAdapter.setTimestamp(result.getTimestamp().toString());
        }

        // only show the page dots and proof button if there is proof to show and the questionnaire was not failed
        if (result != null && !hasFailedQuestionnaire && (result.isCovidTestResultSubmitted() || result.isVaccinePassportSubmitted())) {
            showProofButton.setVisibility(View.VISIBLE);
            showProofButton.setOnClickListener(view -> showProofButtonClicked());

            // Dots appear only if the adapter reports more than one page after the proof URLs
            // above were set.
            if (pagerAdapter.getCount() > 1) {
                pageDots.setNumberOfDots(pagerAdapter.getCount());
            } else {
                pageDots.setVisibility(View.GONE);
            }
        } else {
            //disable scrolling and hide paginator dots
            covidResultsViewPager.setLockPage(true);
            showProofButton.setVisibility(View.GONE);
            pageDots.setVisibility(View.GONE);
        }

        // The QR code is shown only when a user is signed in and some org unit of the
        // questionnaire has an entry-checker role.
        if (getCurrentUser() != null && questionnaireOrgHasEntryCheckerRole()) {
            pagerAdapter.setQrCodeUrl(qrUrl);
        } else {
            pagerAdapter.setQrCodeUrl(null);
        }
    }

    /**
     * Requires qrMedia.url; any JSON error, such as a missing qrMedia or url, lands in the catch,
     * which clears the QR code and stamps the current time. result.timestamp is optional. If
     * result is absent, the timestamp is left untouched, as in {"qrMedia":{"url":...}}. Every
     * branch hides the loading view.
     */
    private void getQRCodeForGroupMember(JSONObject response) {
        if (response != null) {
            try {
                JSONObject media = response.getJSONObject("qrMedia");
                String url = media.getString("url");
                hideLoadingView();

                if (getCurrentUser() != null && questionnaireOrgHasEntryCheckerRole()) {
                    pagerAdapter.setQrCodeUrl(url);
                } else {
                    pagerAdapter.setQrCodeUrl(null);
                }

                JSONObject result = response.optJSONObject("result");
                if (result != null) {
                    String timestamp = result.has("timestamp") ? result.getString("timestamp") : null;
                    pagerAdapter.setTimestamp(timestamp);
                }
            } catch (Exception e) {
                e.printStackTrace();
                pagerAdapter.setQrCodeUrl(null);
                pagerAdapter.setTimestamp(new Date().toString());
                hideLoadingView();
            }
        } else {
            pagerAdapter.setQrCodeUrl(null);
            pagerAdapter.setTimestamp(new Date().toString());
            hideLoadingView();
        }
    }

    /**
     * Returns true at the first role with entryChecker set, across all of the questionnaire's org
     * units. It returns false when there are no units or roles. It checks the questionnaire's
     * units, not the user's membership.
     */
    private boolean questionnaireOrgHasEntryCheckerRole() {
        for (TitanOrgUnit orgUnit : questionnaire.getOrgUnits()) {
            for (TitanRole role : orgUnit.roles) {
                if (role.entryChecker) {
                    return true;
                }
            }
        }

        return false;
    }

    /*
     * Shows a pop-up alert with the custom success or fail message, based on the questionnaire's completion status.
     */
    public void showCustomPrompt() {
        // Guards against the delayed post or the menu firing after the fragment has lost its
        // context.
        if (getContext() == null) { return; }

        String message = hasFailedQuestionnaire ? questionnaire.getCustomFailedMessage() : questionnaire.getCustomSuccessMessage();
        if (StringUtils.isEmpty(message)) {
            message = getString(R.string.thank_you_submit_message);
        }

        AlertView.AlertViewAction retakeAction = new AlertView.AlertViewAction(getString(R.string.retake), this::onClickRetake);
        // The OK action has no callback attached.
        AlertView.AlertViewAction okAction = new AlertView.AlertViewAction(getString(R.string.ok), null);

        // show alert type based on failed or success questionnaire
        AlertView.AlertViewType alertType = hasFailedQuestionnaire ? AlertView.AlertViewType.INFO : AlertView.AlertViewType.SUCCESS;

        AlertView alert;
        // A Retake button is added only when the questionnaire allows retakes.
        if (questionnaire.allowsRetake()) {
            alert = new AlertView(getContext(), alertType, "", message, okAction, retakeAction);
        } else {
            alert = new AlertView(getContext(), alertType, "", message, okAction);
        }
        alert.show();
    }

    /**
     * Proof pages open only after the user agrees in this alert; Cancel has no callback.
     */
    private void showProofButtonClicked() {
        if (getContext() == null) {
            return;
        }

        AlertView.AlertViewAction agreeAction = new AlertView.AlertViewAction(getString(R.string.i_agree), () -> showProof());
        AlertView.AlertViewAction cancelAction = new AlertView.AlertViewAction(getString(R.string.cancel), null);

        AlertView alert = new AlertView(
                getContext(), AlertView.AlertViewType.INFO,
                "Please agree to all of the below:",
                "• I understand and agree to the Terms of Use and Privacy Policy.\n\n• I attest that the information I am providing is complete, truthful and accurate. I acknowledge that providing false information may harm other people and lead to both civil and criminal liability. I agree that I may be held responsible for any harm that arises out of any incomplete, false, or inaccurate information and be required to indemnify Titan HST as set out in the Terms of Use.",
                agreeAction, cancelAction);
        alert.show();
    }

    /**
     * Unlocks paging, jumps to the first page, and sizes the dots to the adapter's current page
     * count.
     */
    private void showProof() {
        covidResultsViewPager.setLockPage(false);
        covidResultsViewPager.setCurrentItem(0);
        pageDots.setNumberOfDots(pagerAdapter.getCount());
        pageDots.selectDotAtIndex(0);
        pageDots.setVisibility(View.VISIBLE);
    }

    /**
     * Page 0 is the main result page. Returning to it locks paging and hides the dots, so viewing
     * proof again needs a new tap on the button and a new consent. Other pages ask the adapter to
     * refresh that item.
     */
    private void nowViewingPage(int position) {
        Log.d(TAG, "nowViewingPage: " + position);

        if (position == 0) {
            // lock screen, show only the button
            covidResultsViewPager.setLockPage(true);
            pageDots.setVisibility(View.GONE);
            showProofButton.setVisibility(View.VISIBLE);
        } else {
            showProofButton.setVisibility(View.GONE);
            pagerAdapter.refreshItemAtPosition(position);
        }
    }

    @Override
    public int getTitleStringId() {
        return R.string.screening_result;
    }

    @Override
    public boolean displayNavigationTabs() {
        return false;
    }

    @Override
    public void inflateMenu(Menu menu, MenuInflater inflater) {
        super.inflateMenu(menu, inflater);
        inflater.inflate(R.menu.covid_results_menu , menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The info item reopens the result prompt, and the call still falls through to the
        // superclass.
        if (item.getItemId() == R.id.info) {
            showCustomPrompt();
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * First navigates back to the matching screenings list, then opens ScreeningFragment for the
     * same source. If neither source is set, only the back navigation happens.
     */
    public void onClickRetake() {
        determineGoBackLocation();

        if (questionnaireStore != null) {
            goToFragment(ScreeningFragment.newInstance(questionnaire, questionnaireStore));
        } else if (groupUserMember != null) {
            goToFragment(ScreeningFragment.newInstance(questionnaire, groupUserMember));
        }
    }

    @Override
    public boolean shouldGoBack() {
        return determineGoBackLocation();
    }

    /**
     * Group results return to GroupScreeningsFragment and personal results to ScreeningsFragment;
     * both branches return false.
     */
    private boolean determineGoBackLocation() {
        if (groupUserMember != null) {
            goBackSilently(GroupScreeningsFragment.class);
            return false;
        } else {
            goBackSilently(ScreeningsFragment.class);
            return false;
        }
    }

    public void showError() {
        // OK always returns to ScreeningsFragment, whichever source was set.
        AlertView.AlertViewAction okAction = new AlertView.AlertViewAction(getString(R.string.ok), () -> goBackSilently(ScreeningsFragment.class));
        AlertView alert = new AlertView(getContext(), AlertView.AlertViewType.ERROR, getString(R.string.error), getString(R.string.ar_session_error), okAction);
        alert.show();
    }

    /*
     *  Gets names of the questionnaire's org units that the current user also belongs to
     */
    private String getOrgText() {
        // Example: the questionnaire has units A and B and the user belongs only to B, so the
        // result is "B\n". Membership is tested with contains on the user's orgUnits. With no
        // signed-in user the text is empty.
        String orgText = "";

        for (TitanOrgUnit orgUnit : questionnaire.getOrgUnits()) {
            if (getCurrentUser() != null && getCurrentUser().orgUnits.contains(orgUnit)) {
                orgText += (orgUnit.name + "\n");
            }
        }

        return orgText;
    }

    /**
     * A personal result shows the current user's first and last name, a group result shows the
     * member's name, and with neither source the text is empty.
     */
    private String getUserNameText() {
        String text = "";
        if (questionnaireStore != null && getCurrentUser() != null) {
            text = getCurrentUser().getFirstName() + " " + getCurrentUser().getLastName();
        } else if (groupUserMember != null) {
            text = groupUserMember.name;
        }

        return text;
    }
}
