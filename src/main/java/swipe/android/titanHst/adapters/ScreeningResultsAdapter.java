/*
 * Supplies a ViewPager with one screening-result page followed by optional proof-image pages. Page
 * 0 is always the results view. A vaccine-card page and a test-result page are added only when the
 * questionnaire requires that proof and its URL has been set. Each page view is built once, cached
 * in a field and re-added later, and the setters push new values into an existing view before
 * calling notifyDataSetChanged.
 */
package swipe.android.titanHst.adapters;

import android.content.Context;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;

import androidx.annotation.NonNull;
import androidx.viewpager.widget.PagerAdapter;

import swipe.android.titanHst.model.questionnaire.TitanQuestionnaire;
import swipe.android.titanHst.views.CovidScreeningResultsProofView;
import swipe.android.titanHst.views.CovidScreeningResultsView;

public class ScreeningResultsAdapter extends PagerAdapter implements AdapterView.OnItemClickListener {

	private static final String TAG = ScreeningResultsAdapter.class.getSimpleName();

	private Context context;
    private String userName;
    private String orgText;
	private TitanQuestionnaire questionnaire;

	/**
	 * Stay null until the matching setter runs; the two proof URLs also decide whether their pages
	 * are counted.
	 */
	private String timestamp = null;
	private String qrCodeUrl = null;
	private String vaccineProofUrl = null;
	private String covidTestResultUrl = null;

	private CovidScreeningResultsView resultsView;
	private CovidScreeningResultsProofView vaccineProofView;
	private CovidScreeningResultsProofView covidTestResultsView;

	public ScreeningResultsAdapter(Context context, TitanQuestionnaire questionnaire, String userName, String orgText) {
		this.context = context;
        this.userName = userName;
        this.orgText = orgText;
		this.questionnaire = questionnaire;
	}


	public void setVaccineProofUrl(String vaccineProofUrl) {
		// A null argument is ignored, so the vaccine URL cannot be cleared here; the other three
		// setters store null as given.
		if(vaccineProofUrl == null) {
			return;
		}
		this.vaccineProofUrl = vaccineProofUrl;
		Log.d(TAG, "setVaccineProofUrl: " + vaccineProofUrl);
		if(vaccineProofView != null) {
			vaccineProofView.setImageUrl(vaccineProofUrl);
		}
		notifyDataSetChanged();
	}
	public void setCovidTestResultUrl(String covidTestResultUrl) {
		this.covidTestResultUrl = covidTestResultUrl;
		if(covidTestResultsView != null) {
			covidTestResultsView.setImageUrl(this.covidTestResultUrl);
		}
		notifyDataSetChanged();
	}
	public void setQrCodeUrl(String qrCodeUrl) {
		this.qrCodeUrl = qrCodeUrl;
		if(resultsView != null) {
			resultsView.setQrCodeUrl(this.qrCodeUrl);
		}
		notifyDataSetChanged();
	}
	public void setTimestamp(String timestamp) {
		this.timestamp = timestamp;
		if(resultsView != null) {
			resultsView.setTimestamp(this.timestamp);
		}
		notifyDataSetChanged();
	}

	@Override
	public int getCount() {
		// Starts at 1 for the results page. Example: both proofs required but only the vaccine URL
		// set gives 2.
		int count = 1;

		if(questionnaire.isVaccinePassportRequired() && vaccineProofUrl != null) {
			count++;
		}

		if(questionnaire.isCovidTestResultRequired() && covidTestResultUrl != null) {
			count++;		}

		return count;
	}

	@Override
	public Object instantiateItem(ViewGroup container, int position) {

		if(context == null) {
			return null;
		}

		if(position == 0) {
			if(resultsView == null) {
				resultsView = new CovidScreeningResultsView(context, questionnaire, orgText, userName, qrCodeUrl, timestamp);
			}

			container.addView(resultsView);

			return resultsView;
		}
		else {
			View view;
			// Later positions map to whichever proof pages exist. The vaccine card takes position
			// 1 when present; otherwise the test result takes that slot. So with both pages the
			// test result is at 2, and with only the test result it is at 1.
			if(position == 1 && questionnaire.isVaccinePassportRequired() && vaccineProofUrl != null) {
				if(vaccineProofView == null) {
					vaccineProofView = new CovidScreeningResultsProofView(context, userName, "Vaccine Card", vaccineProofUrl);
				}

				view = vaccineProofView;
			}
			else if(questionnaire.isCovidTestResultRequired() && covidTestResultUrl != null){
				if(covidTestResultsView == null) {
					covidTestResultsView = new CovidScreeningResultsProofView(context, userName, "Test Result", covidTestResultUrl);
				}

				view = covidTestResultsView;
			} else {
				view = null;
			}

			// When no proof page qualifies, the cached results view is returned without being
			// added to the container.
			if(view == null) {
				return resultsView;
			}

			if(container != null) {
				container.addView(view);
			}
			return view;
		}
	}

	@Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        // Only detaches the view; the field still holds it, so instantiateItem reuses the same
        // instance.
        if (container != null && object!= null) {
			container.removeView((View) object);
		}
    }

	@Override
	public boolean isViewFromObject(@NonNull View view, @NonNull Object object) {
		// instantiateItem returns the page view itself as its key, so an identity check is enough.
		return view == object;
	}

	@Override
	public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
		Log.d(TAG, "onItemClick: " + i);
	}

	public void refreshItemAtPosition(int position) {
		// Follows the same mapping as instantiateItem: position 1 reloads the vaccine image when
		// that view exists, and otherwise the test-result image reloads if its view was created.
		if(position == 1 && vaccineProofView != null) {
			vaccineProofView.loadImage();
		} else if (covidTestResultsView != null) {
			covidTestResultsView.loadImage();
		}
	}

	@Override
	public int getItemPosition (@NonNull Object object){
		// Marks every page as changed, so each notifyDataSetChanged from the setters rebuilds all
		// pages through destroyItem and instantiateItem.
		return POSITION_NONE;
	}


}
