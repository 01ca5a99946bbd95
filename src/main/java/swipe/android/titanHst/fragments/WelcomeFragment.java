/*
 * Welcome screen for the login flow. It shows the app version, and two seconds after its view is
 * created it moves the logo block with a 500 ms ChangeBounds transition, then fades the welcome
 * container in over 300 ms. The lets-go button hands control to the hosting LoginActivity through
 * goToLogin.
 */
package swipe.android.titanHst.fragments;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;
import androidx.transition.ChangeBounds;
import androidx.transition.Transition;
import androidx.transition.TransitionManager;

import swipe.android.titanHst.R;
import swipe.android.titanHst.activities.LoginActivity;
import swipe.android.titanHst.activities.VideoPlayerActivity;
import swipe.android.titanHst.utils.TitanUtils;

public class WelcomeFragment extends Fragment implements View.OnClickListener {

    private LoginActivity loginActivity;
    private Button letsGoButton;
    private ImageView logo;
    private LinearLayout logoLayout;
    private LinearLayout welcomeContainer;
    private TextView appVersionLabel;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_welcome, container, false);

        logo = view.findViewById(R.id.welcome_logo);
        welcomeContainer = view.findViewById(R.id.welcome_container);
        logoLayout = view.findViewById(R.id.logo_layout);
        appVersionLabel = view.findViewById(R.id.app_version);
        letsGoButton = view.findViewById(R.id.lets_go_button);

        letsGoButton.setOnClickListener(this);
        // The learn-more text is hidden, and no click listener is set on it here.
        view.findViewById(R.id.learn_more_txt).setVisibility(View.GONE);

        setVersionNumber();

        // loginActivity stays null under any other host, and the lets-go button then does nothing.
        if (getActivity() instanceof LoginActivity) {
            loginActivity = (LoginActivity) getActivity();
        }

        Handler handler = new Handler(Looper.getMainLooper());
        // The delayed call can run after the fragment is detached, so doAnimation first checks
        // that there is still an activity.
        handler.postDelayed( () -> doAnimation(), 2000);

        return view;
    }

    @Override
    public void onDestroy() {
        // Clearing the view fields lets onTransitionEnd, which checks welcomeContainer for null,
        // skip the fade once the fragment is destroyed.
        loginActivity = null;
        letsGoButton = null;
        logo = null;
        logoLayout = null;
        welcomeContainer = null;
        appVersionLabel = null;

        super.onDestroy();
    }

    private void setVersionNumber() {
        // The version is prefixed with v, so a reported 2.3.1 shows as v2.3.1.
        String version = "v" + TitanUtils.getCurrentAppVersion(getContext());
        appVersionLabel.setText(version);
    }

    private void doAnimation() {

        if (this.getActivity() == null) {
            return;
        }
        
        ChangeBounds transition = new ChangeBounds();
        transition.setDuration(500);

        transition.addListener(new Transition.TransitionListener() {

            @Override public void onTransitionStart(@NonNull Transition transition) { }
            @Override public void onTransitionEnd(@NonNull Transition transition) {

                // The fade waits for the bounds transition to end, and it is skipped when
                // onDestroy has already cleared welcomeContainer.
                if (welcomeContainer !=  null) {
                    welcomeContainer.setAlpha(0.0f);
                    welcomeContainer.setVisibility(View.VISIBLE);
                    welcomeContainer.animate().alpha(1.0f).setDuration(300);
                }
            }
            @Override public void onTransitionCancel(@NonNull Transition transition) { }
            @Override public void onTransitionPause(@NonNull Transition transition) { }
            @Override public void onTransitionResume(@NonNull Transition transition) { }
        });

        // beginDelayedTransition records the current bounds inside logoLayout, so the
        // layout-params change below is animated rather than applied at once.
        TransitionManager.beginDelayedTransition(logoLayout, transition);

        // Full width with no gravity replaces whatever placement the layout file gave logoLayout,
        // and that change is what the transition animates.
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        params.gravity = Gravity.NO_GRAVITY;
        logoLayout.setLayoutParams(params);

    }

    @Override
    public void onClick(View v) {

        switch (v.getId()) {

            case R.id.learn_more_txt:

                Intent videoPlayerIntent = new Intent(this.getActivity(), VideoPlayerActivity.class);
                startActivity(videoPlayerIntent);

                break;

            case R.id.lets_go_button:

                if (loginActivity != null) {
                    loginActivity.goToLogin();
                }

                break;
        }
    }
}
