/*
 * Turns a questionnaire into a flat list of RecyclerView rows: a header, then each question
 * followed by its option rows, and optionally upload rows for a vaccine proof and a test result.
 * Answers live in choicesMap and in the two tri-state "does not have" flags. Every row click
 * updates that shared state and reports it through SelectionListener. Whenever the questionnaire,
 * an attachment or the visible range changes, buildItems() rebuilds the whole row list and the
 * adapter redraws everything. For a questionnaire whose first sorted question is COVID, only the
 * first question shows until setLastVisibleIndex(true) reveals the rest and the upload rows.
 */
package swipe.android.titanHst.adapters;

import android.content.Context;
import android.text.Editable;
import android.text.TextWatcher;
import android.text.util.Linkify;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.apache.commons.lang3.StringUtils;

import swipe.android.titanHst.R;
import swipe.android.titanHst.model.questionnaire.TitanQuestionnaire;
import swipe.android.titanHst.model.questionnaire.TitanQuestionnaireAttachment;
import swipe.android.titanHst.model.questionnaire.TitanQuestionnaireAttachmentType;
import swipe.android.titanHst.model.questionnaire.TitanQuestionnaireOption;
import swipe.android.titanHst.model.questionnaire.TitanQuestionnaireQuestion;
import swipe.android.titanHst.model.user.TitanUser;

/**
 * Item positions are indexes into items, so lastOfGroupingIndex and every position-based lookup
 * stay valid only until the next buildItems() call.
 */
public class ScreeningAdapter extends RecyclerView.Adapter<ScreeningAdapter.ScreeningViewHolder> {

	// Item view types
	private static final int SINGLE_CHOICE_OPTION = 3;
	/**
	 * The values only need to be distinct. getItemViewType returns them and onCreateViewHolder and
	 * the view holder switch on them.
	 */
	private static final int SECTION_HEADER = 5;
	private static final int TEXT_FREE_FORM_ANSWER = 6;
	private static final int QUESTION = 11;
	private static final int UPLOAD_IMAGE = 19;
	private static final int MULTIPLE_CHOICE_OPTION = 20;

	/**
	 * Stored at construction and not read anywhere in this class.
	 */
	private TitanUser user;
	private Context context;
	private List<ScreeningItem> items;
	private SelectionListener listener;
	private Boolean userDoesNotHaveVaccineProof = null;
	private Boolean userDoesNotHaveCovidTestResult = null;
	private TitanQuestionnaire questionnaire;
	private boolean shouldShowFollowingQuestions = false;
	/**
	 * Adapter positions of the last row of each question group and of each upload row. Bind hides
	 * the bottom divider on these rows.
	 */
	private Set<Integer> lastOfGroupingIndex = new HashSet<>();
	/**
	 * These start with a null file, and setAttachment replaces them. The upload rows show
	 * whichever instance is current at the time buildItems runs.
	 */
	private TitanQuestionnaireAttachment vaccineProofAttachment;
	private TitanQuestionnaireAttachment covidTestResultAttachment;

	/**
	 * True when the first sorted question is COVID. Then lastVisibleIndex is not recomputed in
	 * buildItems and keeps its last value, which is 0 before setLastVisibleIndex is first called.
	 */
	private boolean limitIndexes;
	private int lastVisibleIndex;

	/**
	 * Keyed by question, the value lists the selected options. Unanswered questions usually have
	 * no key, because emptied lists are removed. Single-choice lists hold at most one option.
	 */
	public HashMap<TitanQuestionnaireQuestion, List<TitanQuestionnaireOption>> choicesMap = new HashMap<>();

	public interface SelectionListener {
		void selectionChanged(TitanQuestionnaireQuestion question, List<TitanQuestionnaireOption> options);
		void selectedChooseAttachment(TitanQuestionnaireAttachmentType attachmentType);
	}

	/**
	 * One row of the list. The constructor used fixes the row type, and fields that type doesn't
	 * need stay null.
	 */
	private class ScreeningItem {
		final String title;
		final int itemType;
		final TitanQuestionnaireQuestion question;
		final TitanQuestionnaireOption choice;
		final TitanQuestionnaireAttachment attachment;

		ScreeningItem(String title, int itemType) {
			this.title = title;
			this.itemType = itemType;
			this.question = null;
			this.choice = null;
			this.attachment = null;
		}

		ScreeningItem(TitanQuestionnaireQuestion question) {
			this.title = question.getQuestionText();
			this.itemType = QUESTION;
			this.question = question;
			this.choice = null;
			this.attachment = null;
		}

		ScreeningItem(TitanQuestionnaireQuestion question, TitanQuestionnaireOption choice) {
			this.title = choice.getOptionText();
			// Multiple-choice questions get checkbox rows, and all others get single-choice rows.
			this.itemType = question.allowMultipleChoice() ? MULTIPLE_CHOICE_OPTION : SINGLE_CHOICE_OPTION;
			this.question = question;
			this.choice = choice;
			this.attachment = null;
		}

		/**
		 * Used for TEXT options, so the row becomes an editable free-form answer instead of a
		 * choice.
		 */
		ScreeningItem(TitanQuestionnaireQuestion question, TitanQuestionnaireOption choice, int itemType) {
			this.title = choice.getOptionText();
			this.itemType = itemType;
			this.question = question;
			this.choice = choice;
			this.attachment = null;
		}

		public ScreeningItem(String title, TitanQuestionnaireAttachment attachment) {
			this.title = title;
			this.attachment = attachment;
			this.question = null;
			this.choice = null;
			this.itemType = UPLOAD_IMAGE;
		}
	}

	public ScreeningAdapter(Context context, TitanUser user, SelectionListener listener) {
		this.user = user;
		this.context = context;
		this.listener = listener;

		vaccineProofAttachment = new TitanQuestionnaireAttachment(TitanQuestionnaireAttachmentType.VACCINE_PASSPORT, null);
		covidTestResultAttachment = new TitanQuestionnaireAttachment(TitanQuestionnaireAttachmentType.COVID_TEST_RESULT, null);

		// The questionnaire is still null here, so this yields an empty list until updateScreening
		// is called.
		items = buildItems();
	}
	
	private List<ScreeningItem> buildItems() {

		if (questionnaire != null && !questionnaire.getQuestions().isEmpty()) {
			
			// Sorts the questionnaire's own list in place by ascending order. getSelection,
			// isScreeningComplete and setLastVisibleIndex then index questions in this same sorted
			// order.
			Collections.sort(questionnaire.getQuestions(), (o1, o2) -> o1.getOrder() - o2.getOrder());

			// Checking for a covid section - those should be limited
			this.limitIndexes = questionnaire.getQuestions().get(0).getType() == TitanQuestionnaireQuestion.TitanQuestionnaireQuestionType.COVID;

			if (!limitIndexes) {
				// Non-limited questionnaires always show every question, so the loop below never
				// breaks early.
				this.lastVisibleIndex = questionnaire.getQuestions().size() - 1;
			}

			// Clearing values
			lastOfGroupingIndex.clear();

			// Example: lastVisibleIndex 0, and a first question with options A and B. The rows are
			// header(0), question(1), A(2), B(3), lastOfGroupingIndex becomes {3}, and the loop
			// stops.
			List<ScreeningItem> list = new ArrayList<>();

			// Adding top header
			ScreeningItem header = new ScreeningItem(questionnaire.getName(), SECTION_HEADER);
			list.add(header);
					
			int index = 0;
			
			for (TitanQuestionnaireQuestion question : questionnaire.getQuestions()) {
				
				// Adding questions and their options
				list.add(new ScreeningItem(question));

				for (TitanQuestionnaireOption option : question.getOptions()) {

					if (option.getType() == TitanQuestionnaireOption.TitanQuestionnaireOptionType.TEXT) {
						list.add(new ScreeningItem(question, option, TEXT_FREE_FORM_ANSWER));
					} else {
						list.add(new ScreeningItem(question, option));
					}
				}
				
				// Marking last grouping for background line visibility
				this.lastOfGroupingIndex.add(list.size() - 1);

				/* lastVisibleIndex is here so that the covid questionnaire shows only a subset of
				* questions at first. The rest of the questions show on the list once
				* setLastVisibleIndex(true) is called
				*/
				if (index == this.lastVisibleIndex) {
					// Stops after the question at lastVisibleIndex has been added with its
					// options, so that question is the last one shown.
					break;
				}
				index++;
			}
			
			// Attachment questions show only together with the following questions
			if (this.shouldShowFollowingQuestions) {
				// Each upload row gets its own grouping mark, so no divider is drawn below it.
				if (questionnaire.isVaccinePassportRequired()) {
					list.add(new ScreeningItem(questionnaire.getVaccinePassportPrompt(), vaccineProofAttachment));
					this.lastOfGroupingIndex.add(list.size() - 1);
				}

				if (questionnaire.isCovidTestResultRequired()) {
					list.add(new ScreeningItem(questionnaire.getCovidTestPrompt(), covidTestResultAttachment));
					this.lastOfGroupingIndex.add(list.size() - 1);
				}
			}

			return list;
		}
		
		// A null or empty questionnaire gives no rows. limitIndexes and lastVisibleIndex keep
		// their previous values in that case.
		return new ArrayList<>();
	}

	public void updateScreening(TitanQuestionnaire questionnaire) {
		this.questionnaire = questionnaire;
		// Rebuilding re-sorts the new questionnaire's questions. choicesMap is left as it is, so
		// answers keyed by earlier question objects stay in it.
		items = buildItems();
		
		notifyDataSetChanged();
	}
	
	/**
	 * A null attachment is ignored. A non-null one of either type replaces the adapter's instance
	 * and marks that requirement answered with false. Any other type changes no state but still
	 * triggers a rebuild.
	 */
	public void setAttachment(TitanQuestionnaireAttachment attachment) {

		if (attachment == null) {
			return;
		}

		if (attachment.getAttachmentType() == TitanQuestionnaireAttachmentType.VACCINE_PASSPORT) {
			this.vaccineProofAttachment = attachment;
			userDoesNotHaveVaccineProof = false;
		} else if (attachment.getAttachmentType() == TitanQuestionnaireAttachmentType.COVID_TEST_RESULT) {
			this.covidTestResultAttachment = attachment;
			userDoesNotHaveCovidTestResult = false;
		}

		items = buildItems();
		notifyDataSetChanged();
	}

	public Boolean getUserDoesNotHaveVaccineProof() {
		return userDoesNotHaveVaccineProof;
	}

	public Boolean getUserDoesNotHaveCovidTestResult() {
		return userDoesNotHaveCovidTestResult;
	}

	public TitanQuestionnaireAttachment getVaccineProofAttachment() {
		return vaccineProofAttachment;
	}

	public TitanQuestionnaireAttachment getCovidTestResultAttachment() {
		return covidTestResultAttachment;
	}

	public HashMap<TitanQuestionnaireQuestion, List<TitanQuestionnaireOption>> getSelection() {

		// Mutates and returns the shared choicesMap. In limited mode, questions sorted past
		// lastVisibleIndex lose their answers.
		if (limitIndexes) {
			// Here we make sure to store only the questions on the limited block
			List<TitanQuestionnaireQuestion> questions = questionnaire.getQuestions();
			// Example: five questions and lastVisibleIndex 0. The entries for sorted questions 1
			// to 4 are dropped before the map is returned.
			for (int index = lastVisibleIndex + 1; index < questions.size(); index++) {
				choicesMap.remove(questions.get(index));
			}
		}

		return choicesMap;
	}

	@Override
	public int getItemCount() {
		return items.size();
	}

	@Override
	public int getItemViewType(int position) {
		return items.get(position).itemType;
	}

	@NonNull
	@Override
	public ScreeningViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {

		// Every item type that buildItems creates has a case below, so the layout is always set
		// for those types.
		int layout = 0;
		
		switch (viewType) {
			case SECTION_HEADER:
				layout = R.layout.section_header;
				break;
				
			case QUESTION:
				layout = R.layout.item_question;
				break;
				
			case SINGLE_CHOICE_OPTION:
				layout = R.layout.item_sub_view_constrain;
				break;
				
			case MULTIPLE_CHOICE_OPTION:
				layout = R.layout.item_sub_view_checkbox_constrain;
				break;

			case TEXT_FREE_FORM_ANSWER:
				layout = R.layout.item_sub_view_edit_text;
				break;

			case UPLOAD_IMAGE:
				layout = R.layout.item_sub_view_upload;
				break;
		}

		View view = LayoutInflater.from(parent.getContext()).inflate(layout, parent, false);
		
		// The view type is passed on so the holder looks up only the child views that its layout
		// has.
		return new ScreeningViewHolder(view, viewType);
	}

	@Override
	public void onBindViewHolder(@NonNull ScreeningViewHolder holder, int position) {
		ScreeningItem item = items.get(position);
		// These bind steps run for every row type before the type-specific branch.
		holder.itemView.setFocusable(true);
		
		if (!holder.isRecyclable()) {
			// Resets the flag that a free-form bind may have set earlier on this holder.
			holder.setIsRecyclable(true);
		}
		
		// Title and action for SECTION HEADER (not clickable)
		if (getItemViewType(position) == SECTION_HEADER) {
			holder.itemView.setEnabled(false);
			holder.titleText.setText(item.title.toUpperCase());
		}
		
		// Title and action for QUESTION (not clickable)
		else if (getItemViewType(position) == QUESTION) {
			holder.titleText.setText(item.title);
			holder.itemView.setEnabled(false);
			// Runs after setText, so web URLs and phone numbers in the question text become
			// tappable links.
			Linkify.addLinks(holder.titleText, Linkify.WEB_URLS | Linkify.PHONE_NUMBERS);
		}

		// Title and actions for a regular SINGLE OR MULTIPLE CHOICE QUESTION
		else if ((getItemViewType(position) == SINGLE_CHOICE_OPTION)
				|| (getItemViewType(position) == MULTIPLE_CHOICE_OPTION)) {

			holder.titleText.setText(item.title);
			// INVISIBLE rather than GONE keeps the row height the same whether or not the divider
			// shows.
			holder.lastLineView.setVisibility(this.lastOfGroupingIndex.contains(position) ? View.INVISIBLE : View.VISIBLE);
			setItemSelected(holder, isChecked(item.question, item.choice));

			// The whole row and the checkbox both route to the same toggle, so tapping either
			// changes the selection.
			holder.choiceSelectionView.setOnClickListener(v -> choiceSelected(item.question, item.choice, holder));
			holder.checkBox.setOnClickListener(v -> choiceSelected(item.question, item.choice, holder));
		}
		// Cell for free form answers
		else if (getItemViewType(position) == TEXT_FREE_FORM_ANSWER) {

			// This free-form holder is kept out of recycling until its next bind, which starts by
			// setting it recyclable again.
			holder.setIsRecyclable(false);

			// A TEXT option with empty option text shows only the input field, with no label.
			holder.titleText.setVisibility(item.choice.getOptionText().isEmpty() ? View.GONE : View.VISIBLE);
			holder.titleText.setText(item.title);
			holder.lastLineView.setVisibility(this.lastOfGroupingIndex.contains(position) ? View.INVISIBLE : View.VISIBLE);

			holder.freeFormAnswer.setHint(R.string.type_a_response);

			// The stored text is set before the new watcher is attached, so filling the field here
			// does not trigger that watcher.
			holder.freeFormAnswer.setText(item.choice.getAnswerText());

			holder.freeFormAnswer.addTextChangedListener(new TextWatcher() {
				@Override
				public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {

				}

				@Override
				public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {

				}

				@Override
				public void afterTextChanged(Editable editable) {
					// Each edit is written back to the option's answer text, so the typed answer
					// lives on the model object.
					item.choice.setAnswerText(editable.toString());

					if (editable.toString().isEmpty()) {
						List<TitanQuestionnaireOption> currentSelections = choicesMap.get(item.question);
						if (currentSelections != null) {
							// Clearing the text drops the whole question entry when this option
							// was its only selection, otherwise it removes just this option.
							if (currentSelections.size() == 1 && currentSelections.contains(item.choice)) {
								choicesMap.remove(item.question);
							} else {
								currentSelections.remove(item.choice);
							}
						}
					} else {
						List<TitanQuestionnaireOption> currentSelections = choicesMap.get(item.question);
						if (currentSelections != null) {
							// The option is removed and then re-added, so repeated edits leave it
							// in the list only once.
							currentSelections.remove(item.choice);
						} else {
							currentSelections = new ArrayList<>();
						}
						currentSelections.add(item.choice);
						choicesMap.put(item.question, currentSelections);
					}

					// For a cleared single answer this reports null, because the question's entry
					// has been removed.
					listener.selectionChanged(item.question, choicesMap.get(item.question));
				}
			});
		} else if (getItemViewType(position) == UPLOAD_IMAGE) {

			TitanQuestionnaireAttachment attachment = item.attachment;

			int titleId = 0;
			if (attachment.getAttachmentType() == TitanQuestionnaireAttachmentType.VACCINE_PASSPORT) {
				titleId = R.string.please_upload_picture_valid_proof_vaccination;
			} else if (attachment.getAttachmentType() == TitanQuestionnaireAttachmentType.COVID_TEST_RESULT) {
				titleId = R.string.please_upload_recent_valid_negative_test;
			}

			// A non-empty questionnaire prompt wins. Otherwise the built-in string for the
			// attachment type is used.
			if (StringUtils.isNotEmpty(item.title)) {
				holder.titleText.setText(item.title);
			} else {
				holder.titleText.setText(titleId);
			}

			if (attachment.getFileAttachment() != null) {
				holder.selectionLayout.setVisibility(View.GONE);
				holder.imageLayout.setVisibility(View.VISIBLE);
				holder.image.setImageBitmap(attachment.getFileAttachment().image);
				holder.removeImageButton.setOnClickListener(v -> removeImageAttachment(attachment, holder));
			} else {
				holder.imageLayout.setVisibility(View.GONE);
				holder.selectionLayout.setVisibility(View.VISIBLE);
				// Only true ticks the box. Both null (unanswered) and false (file supplied) show
				// it unchecked.
				holder.checkBox.setChecked(Boolean.TRUE.equals(
						attachment.getAttachmentType() == TitanQuestionnaireAttachmentType.VACCINE_PASSPORT
								? userDoesNotHaveVaccineProof : userDoesNotHaveCovidTestResult));

				holder.iDontHaveOneLayout.setOnClickListener(v -> selectedIDontHaveOneChoice(holder, attachment.getAttachmentType()));
				holder.uploadAttachment.setOnClickListener(v -> listener.selectedChooseAttachment(attachment.getAttachmentType()));
			}
		}

	}

	/**
	 * Clears the file on the adapter's own attachment of that type. The rebuilt row then shows the
	 * selection layout again, and the "does not have" flag goes back to unanswered.
	 */
	private void removeImageAttachment(TitanQuestionnaireAttachment attachment, ScreeningViewHolder holder) {
		if (attachment.getAttachmentType() == TitanQuestionnaireAttachmentType.VACCINE_PASSPORT) {
			vaccineProofAttachment.setFileAttachment(null);
			userDoesNotHaveVaccineProof = null;
		} else if (attachment.getAttachmentType() == TitanQuestionnaireAttachmentType.COVID_TEST_RESULT) {
			covidTestResultAttachment.setFileAttachment(null);
			userDoesNotHaveCovidTestResult = null;
		}

		// Clears the preview now, because the rebuilt row only hides the image layout and does not
		// reset the bitmap.
		holder.image.setImageBitmap(null);
		items = buildItems();

		notifyDataSetChanged();
		// Null arguments report a change to an attachment rather than to a question's answers.
		listener.selectionChanged(null, null);
	}

	/**
	 * A choice counts as checked only when it is in the question's entry in choicesMap. No entry
	 * means nothing is selected.
	 */
	private boolean isChecked(TitanQuestionnaireQuestion question, TitanQuestionnaireOption choice) {
		List<TitanQuestionnaireOption> currentList = choicesMap.get(question);
		
		if (currentList == null) {
			return false;
		}
		
		return currentList.contains(choice);
	}
	
	private void setItemSelected(ScreeningViewHolder holder, boolean selected) {
		holder.checkBox.setChecked(selected);
		// A selected option is drawn in the primary colour and an unselected one in the normal
		// text colour, next to the checkbox state.
		holder.titleText.setTextColor(selected ? context.getResources().getColor(R.color.colorPrimary) : ContextCompat.getColor(context, R.color.colorText));
	}

	/**
	 * An empty map always means incomplete, even when the questionnaire has no questions at all.
	 */
	public boolean isScreeningComplete() {
		if (choicesMap.isEmpty()) {
			return false;
		}

		int index = 0;
		boolean hasAnsweredAllQuestions = true;

		for (TitanQuestionnaireQuestion question : questionnaire.getQuestions()) {
			// Only questions up to lastVisibleIndex are required. For example, a limited
			// questionnaire before the reveal only needs its first question answered.
			if (index > lastVisibleIndex) {
				break;
			}
			if (choicesMap.get(question) == null || choicesMap.get(question).isEmpty()) {
				hasAnsweredAllQuestions = false;
			}

			index++;
		}

		boolean hasProcessedAllAttachmentQuestions = true;
		if (shouldShowFollowingQuestions && (questionnaire.isVaccinePassportRequired() || questionnaire.isCovidTestResultRequired())) {
			if (questionnaire.isVaccinePassportRequired()) {
				hasProcessedAllAttachmentQuestions = userDoesNotHaveVaccineProof != null;
			}
			if (questionnaire.isCovidTestResultRequired()) {
				hasProcessedAllAttachmentQuestions = hasProcessedAllAttachmentQuestions && userDoesNotHaveCovidTestResult != null;
			}
		}

		return hasAnsweredAllQuestions && hasProcessedAllAttachmentQuestions;
	}

	private void selectedIDontHaveOneChoice(ScreeningViewHolder holder, TitanQuestionnaireAttachmentType attachmentType) {
		// The new state is read from the checkbox itself, so each tap flips whatever the row
		// currently shows.
		boolean isSelected = !holder.checkBox.isChecked();
		holder.checkBox.setChecked(isSelected);
		if (attachmentType == TitanQuestionnaireAttachmentType.VACCINE_PASSPORT) {
			// Choosing either state discards any selected file of this type.
			vaccineProofAttachment.setFileAttachment(null);
			if (isSelected) {
				userDoesNotHaveVaccineProof = true;
			} else {
				// Unticking sets the flag back to null (unanswered), not false, so completion
				// again needs a file or a new tick.
				userDoesNotHaveVaccineProof = null;
			}
		} else if (attachmentType == TitanQuestionnaireAttachmentType.COVID_TEST_RESULT) {
			this.covidTestResultAttachment.setFileAttachment(null);
			if (isSelected) {
				userDoesNotHaveCovidTestResult = true;
			} else {
				userDoesNotHaveCovidTestResult = null;
			}
		}

		listener.selectionChanged(null, null);
	}

	/**
	 * For a multiple-choice question, tapping a selected option removes it and tapping another
	 * adds it. For a single-choice question, each tap replaces the list with just the tapped
	 * option, so tapping the selected one again keeps it selected.
	 */
	private void choiceSelected(TitanQuestionnaireQuestion question, TitanQuestionnaireOption choice, ScreeningViewHolder holder) {
		List<TitanQuestionnaireOption> currentSelections = choicesMap.get(question);
		boolean shouldSelect;
		
		if ((currentSelections != null) && currentSelections.contains(choice) && question.allowMultipleChoice()) {
			currentSelections.remove(choice);
			shouldSelect = false;

			if (currentSelections.isEmpty()) {
				choicesMap.remove(question);
			} else {
				// Putting the list back is a no-op here, because the same list object is already
				// stored under this question.
				choicesMap.put(question, currentSelections);
			}
			
		} else {
			if ((currentSelections == null) || !question.allowMultipleChoice()) {
				// A fresh list replaces any earlier answer for single-choice questions. Example:
				// with A selected, tapping B leaves [B].
				currentSelections = new ArrayList<>();	
			}
			
			currentSelections.add(choice);
			choicesMap.put(question, currentSelections);
			shouldSelect = true;
		}
		
		setItemSelected(holder, shouldSelect);
		listener.selectionChanged(question, choicesMap.get(question));
		// Every row is redrawn, so the other options of a single-choice question lose their
		// highlight.
		notifyDataSetChanged();
	}
	
	/**
	 * Needs a questionnaire to be set first, because it reads its question count. True shows every
	 * question plus the upload rows, and false goes back to showing only the first question.
	 */
	public void setLastVisibleIndex(boolean shouldShow) {
		this.lastVisibleIndex = shouldShow ? questionnaire.getQuestions().size() - 1 : 0;
		this.shouldShowFollowingQuestions = shouldShow;
		items = buildItems();
		notifyDataSetChanged();
	}

	/**
	 * Each field is looked up only for view types whose layout uses it. The rest stay null, and
	 * the bind branches read only the fields for their own type.
	 */
	static class ScreeningViewHolder extends RecyclerView.ViewHolder {
		int viewType;
		TextView titleText;
		CheckBox checkBox;
		View lastLineView;
		EditText freeFormAnswer;
		ViewGroup imageLayout;
		ViewGroup selectionLayout;
		ViewGroup uploadAttachment;
		ViewGroup iDontHaveOneLayout;
		ImageView removeImageButton;
		ImageView image;

		View choiceSelectionView;

		ScreeningViewHolder(View view, final int viewType) {
			super(view);
			this.viewType = viewType;

			switch (viewType) {
				case QUESTION:
					titleText = view.findViewById(R.id.title_text);
					break;

				case SECTION_HEADER:
					this.titleText = view.findViewById(R.id.header_text);
					break;

				case MULTIPLE_CHOICE_OPTION:
				case SINGLE_CHOICE_OPTION:
					this.lastLineView = view.findViewById(R.id.bottom_line);
					this.titleText = view.findViewById(R.id.title_text);
					this.checkBox = view.findViewById(R.id.checkbox);

					// The whole row view acts as the click target for choosing the option.
					this.choiceSelectionView = view;
					break;

				case TEXT_FREE_FORM_ANSWER:
					this.titleText = view.findViewById(R.id.title_text);
					this.freeFormAnswer = view.findViewById(R.id.edit_text);
					this.lastLineView = view.findViewById(R.id.bottom_line);
					// falls through to the upload lookups

				case UPLOAD_IMAGE:
					// For free-form rows, execution also arrives here from the case above, so the
					// same title view is looked up again along with the upload-row views.
					this.titleText = view.findViewById(R.id.title_text);
					this.selectionLayout = view.findViewById(R.id.selection_layout);
					this.uploadAttachment = view.findViewById(R.id.upload_attachment);
					this.iDontHaveOneLayout = view.findViewById(R.id.i_do_not_have_one_layout);
					this.checkBox = view.findViewById(R.id.checkbox);

					this.imageLayout = view.findViewById(R.id.image_layout);
					this.removeImageButton = view.findViewById(R.id.remove_image_button);
					this.image = view.findViewById(R.id.image);

					break;
			}
		}
	}

}
