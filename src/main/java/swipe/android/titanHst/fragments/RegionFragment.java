/*
 * Login-flow screen where the user picks North America or Europe before going on to login. Tapping
 * a region highlights it, dims the other, enables continue and saves that region at once through
 * TitanUtils.setRegion. Continue then calls goToLogin on the host LoginActivity. When a region was
 * saved earlier, onCreateView replays the matching tap so the screen opens with it already
 * selected.
 */
package swipe.android.titanHst.fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;

import swipe.android.titanHst.R;
import swipe.android.titanHst.activities.LoginActivity;
import swipe.android.titanHst.model.TitanRegion;
import swipe.android.titanHst.utils.TitanUtils;

public class RegionFragment extends Fragment implements View.OnClickListener {

    LoginActivity loginActivity;

    Button continueButton;
    LinearLayout northAmericaLayout, europeLayout;
    TextView northAmericaText, europeText;
    ImageView northAmericaImage, europeImage;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_region, container, false);

        continueButton = view.findViewById(R.id.continue_button);
        northAmericaLayout = view.findViewById(R.id.na_layout);
        europeLayout = view.findViewById(R.id.eu_layout);
        northAmericaText = view.findViewById(R.id.north_america_text);
        europeText = view.findViewById(R.id.europe_text);
        northAmericaImage = view.findViewById(R.id.north_america_image);
        europeImage = view.findViewById(R.id.europe_image);

        northAmericaLayout.setOnClickListener(this);
        europeLayout.setOnClickListener(this);

        // Casts the host to LoginActivity, so this fragment must be attached to one for continue
        // to work.
        loginActivity = (LoginActivity) getActivity();
        continueButton.setOnClickListener(this);

        // Any saved region other than UNITED_STATES is shown as Europe; replaying the tap also
        // writes the same region back.
        if (TitanUtils.isRegionSet(getContext())) {
            if (TitanUtils.getRegion(getContext()) == TitanRegion.UNITED_STATES) {
                onClick(northAmericaLayout);
            } else {
                onClick(europeLayout);
            }
        }

        return view;
    }

    @Override
    public void onClick(View v) {
        // One listener serves both region layouts and the continue button, told apart by view id.
        switch (v.getId()) {
            case R.id.na_layout: {
                continueButton.setEnabled(true);
                northAmericaText.setTextColor(ContextCompat.getColor(getContext(), R.color.region_textview_color_select));
                europeText.setTextColor(ContextCompat.getColor(getContext(), R.color.colorText));
                northAmericaImage.setImageResource(R.drawable.north_america_selected);
                europeImage.setImageResource(R.drawable.europe);
                // Saved on the tap itself, so the choice persists even if the user leaves without
                // pressing continue.
                TitanUtils.setRegion(getContext(), TitanRegion.UNITED_STATES);
            }
            break;
            case R.id.eu_layout: {
                continueButton.setEnabled(true);
                europeText.setTextColor(ContextCompat.getColor(getContext(), R.color.region_textview_color_select));
                northAmericaText.setTextColor(ContextCompat.getColor(getContext(), R.color.colorText));
                europeImage.setImageResource(R.drawable.europe_selected);
                northAmericaImage.setImageResource(R.drawable.north_america);
                TitanUtils.setRegion(getContext(), TitanRegion.EUROPE);
            }
            break;
            case R.id.continue_button: {
                // The region was already saved by a tap, so continue only navigates.
                loginActivity.goToLogin();
            }
            break;
        }
    }
}
