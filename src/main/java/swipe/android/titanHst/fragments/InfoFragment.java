/*
 * Shows a welcome or info screen and hands its button taps to the host activity. onCreateView
 * inflates the layout and wires the finish, terms and privacy views to onClick. When
 * negative-color accessibility is on, it retints the logo, policy text and finish button. It then
 * fills in the app version and picks the button label and description from the InfoType argument.
 * The host must implement InfoListener: onAttach casts the context to it, onDetach clears it, and
 * onClick forwards taps through it.
 */
package swipe.android.titanHst.fragments;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;

import swipe.android.titanHst.R;
import swipe.android.titanHst.activities.VideoPlayerActivity;
import swipe.android.titanHst.activities.info.InfoType;
import swipe.android.titanHst.utils.TitanUtils;

public class InfoFragment extends Fragment implements View.OnClickListener {

    /**
     * Bundle key under which newInstance stores the InfoType and onCreateView reads it back.
     */
    private static final String INFO_TYPE_ARGUMENT = "INFO_TYPE";

    /**
     * Contract the host activity must implement; onAttach obtains it by casting the context, so a
     * fragment is only wired up when its activity implements all three callbacks.
     */
    public interface InfoListener {

        void onFinishClicked();

        void onTermsOfServiceClicked();

        void onPrivacyPolicyClicked();

    }

    /**
     * Use this factory rather than the constructor: onCreateView reads getArguments() without a
     * null check, so the bundle set here must be present.
     */
    public static InfoFragment newInstance(InfoType infoType) {
        Bundle bundle = new Bundle();
        bundle.putSerializable(INFO_TYPE_ARGUMENT, infoType);
        InfoFragment fragment = new InfoFragment();
        fragment.setArguments(bundle);

        return fragment;
    }

    /**
     * Null before onAttach, after onDetach, and whenever the host activity is not an InfoListener.
     */
    private InfoListener infoListener;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_info, container, false);

        TextView finishButton = view.findViewById(R.id.finish_button);
        finishButton.setOnClickListener(this);
        view.findViewById(R.id.terms_option).setOnClickListener(this);
        view.findViewById(R.id.privacy_option).setOnClickListener(this);
        // Negative-color mode tints the logo and the finish button background with the theme's
        // primary color using SRC_ATOP, so the shapes keep their alpha but take that color. The
        // policy text is forced to black, falling back to Color.BLACK when there is no context.
        if(TitanUtils.isAccessibilityNegativeColorsEnabled()){
            ImageView splashLogo = view.findViewById(R.id.splash_logo);
            splashLogo.getDrawable().setColorFilter(TitanUtils.getTitanColor(getContext(), R.attr.colorPrimary), PorterDuff.Mode.SRC_ATOP);

            TextView policyTextView= (TextView) view.findViewById(R.id.policy_option);
            policyTextView.setTextColor(getContext()!=null? ContextCompat.getColor(getContext(), R.color.black) : Color.BLACK);

            finishButton.getBackground().setColorFilter(TitanUtils.getTitanColor(getContext(), R.attr.colorPrimary), PorterDuff.Mode.SRC_ATOP);
        }

        TextView infoVersionView = view.findViewById(R.id.info_version);
        setVersionNumber(infoVersionView);
        // An argument bundle without an InfoType falls back to WELCOME, so the screen always has a
        // label and description to show.
        InfoType infoType = (InfoType) getArguments().getSerializable(INFO_TYPE_ARGUMENT);
        if(infoType == null) {
            infoType = InfoType.WELCOME;
        }

        // Only WELCOME gets the "let's go" label; every other InfoType gets "dismiss".
        if(infoType == InfoType.WELCOME) {
            finishButton.setText(R.string.lets_go);
        } else {
            finishButton.setText(R.string.dismiss);
        }
        // Each InfoType supplies its own description string resource id.
        String stringResource = getString(infoType.descriptionStringId());
        TextView textView = view.findViewById(R.id.description_textview);
        textView.setText(stringResource);

        return view;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);

        // If the host does not implement InfoListener, the ClassCastException is only printed and
        // infoListener stays null.
        try {
            this.infoListener = (InfoListener) context;
        } catch (ClassCastException e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // Dropping the reference keeps the fragment from holding on to an activity it is no longer
        // attached to.
        this.infoListener = null;
    }

    /**
     * Writes "v" followed by the package versionName, so versionName "2.3" shows "v2.3". If the
     * package lookup throws NameNotFoundException, only a console line is printed and the view
     * keeps its layout text.
     */
    private void setVersionNumber(TextView versionNumberTextView) {

        String versionNumber = null;
        try {
            versionNumber = "v" + getActivity().getPackageManager().getPackageInfo(
                    getActivity().getPackageName(), 0).versionName;
            versionNumberTextView.setText(versionNumber);

        } catch (PackageManager.NameNotFoundException e) {
            System.out.println("Unable to get versionName.");
        }
    }

    @Override
    public void onClick(View v) {
        // Finish, terms and privacy are forwarded to the host listener; learn_more_txt is handled
        // here by opening the video player.
        switch(v.getId()) {
            case R.id.finish_button:
                infoListener.onFinishClicked();
                break;
            case R.id.terms_option:
                infoListener.onTermsOfServiceClicked();
                break;
            case R.id.privacy_option:
                infoListener.onPrivacyPolicyClicked();
                break;
            case R.id.learn_more_txt:
                openVideo();
                break;
        }
    }

    /**
     * Starts VideoPlayerActivity from the hosting activity with no extras.
     */
    private void openVideo(){
        Intent intent = new Intent(this.getActivity(), VideoPlayerActivity.class);
        startActivity(intent);
    }

}
