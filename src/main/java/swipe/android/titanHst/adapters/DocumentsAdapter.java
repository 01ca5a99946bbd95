/*
 * Turns the user's document sets into one flat RecyclerView list and binds each row. The list
 * holds an optional offline-access row, then, for each org unit, a header followed by either a "no
 * files" placeholder or that unit's documents. Callers feed data through updateDocuments,
 * updateDocument, removeDocument and setDocumentFilter, and most of these rebuild the row list
 * from documentSets before notifying the view. Binding a document row shows its processing state,
 * a checkmark when the store has it cached, and an icon for its type. Swipe-to-edit/delete is
 * unlocked only for org units where the user may manage documents, and taps are reported through
 * DocumentsAdapterListener.
 */
package swipe.android.titanHst.adapters;

import android.content.Context;
import android.os.Build;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.RecyclerView;

import com.chauthai.swipereveallayout.SwipeRevealLayout;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.apache.commons.lang3.StringUtils;

import swipe.android.titanHst.R;
import swipe.android.titanHst.data.DocumentsStore;
import swipe.android.titanHst.data.TitanDocumentSet;
import swipe.android.titanHst.model.TitanDocument;
import swipe.android.titanHst.model.TitanOrgUnit;
import swipe.android.titanHst.model.user.TitanUser;
import swipe.android.titanHst.utils.TitanUtils;

public class DocumentsAdapter extends RecyclerView.Adapter<DocumentsAdapter.DocumentViewHolder> {

  private Context context;
  private TitanUser user;
  /**
   * Source data, kept sorted by org unit name after updateDocuments; it starts empty until the
   * first update.
   */
  private List<TitanDocumentSet> documentSets;
  /**
   * Flat row list derived from documentSets and the filter; getItemCount, getItemViewType and
   * onBindViewHolder all index into it, so it must be rebuilt whenever either input changes.
   */
  private List<DocumentItem> items;
  private DocumentsAdapterListener listener;
  private DocumentsStore documentsStore;
  /**
   * Label shown on the offline-access row, or null to hide that label.
   */
  private String cacheSizeTitle;
  /**
   * Case-sensitive substring filter on document names; null or empty means no filtering.
   */
  private String documentNameFilter = null;

  public DocumentsAdapter(Context context, TitanUser user, @Nullable DocumentsStore documentsStore,
      @Nullable Integer docsCacheSetting, DocumentsAdapterListener listener) {
    this.context = context;
    this.user = user;
    this.listener = listener;
    this.documentsStore = documentsStore;
    documentSets = new ArrayList<>();
    setCacheSizeSetting(docsCacheSetting);
    // documentSets is still empty here, so the first build yields at most the offline-access row.
    items = buildItems();
  }

  /**
   * Rebuilds the whole row list from documentSets and the current filter, without touching
   * documentSets except for sorting each set's document list in place.
   */
  private List<DocumentItem> buildItems() {
    List<DocumentItem> returnItems = new ArrayList<>();

    //offline access
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N &&
        StringUtils.isEmpty(documentNameFilter)) {
      // The offline-access row appears only on Android N (API 24) or later, and only while no
      // filter is active.
      returnItems.add(new DocumentItem(DocumentsAdapter.DocumentItem.OFFLINE_ACCESS_VIEWTYPE));
    }

    for (TitanDocumentSet documentSet : documentSets) {
      String header = documentSet.orgUnit.name;
      if (StringUtils.isNotEmpty(documentNameFilter)) {
        // filter document set
        documentSet = filterDocumentSet(documentSet);
        // A filtered header reads like "Sales (filtered)", using the localized word from
        // resources.
        header += " (" + context.getResources().getString(R.string.filtered) + ")";
      }
      returnItems.add(new DocumentItem(header, DocumentsAdapter.DocumentItem.HEADER_VIEWTYPE));

      // A unit whose documents were all removed by the filter also gets the "no files" row.
      // Non-empty lists are first sorted oldest-first by creationDate, in place.
      if (documentSet.documents.isEmpty()) {
        String empty = context.getResources().getString(R.string.no_files);
        returnItems.add(new DocumentItem(empty, DocumentsAdapter.DocumentItem.LIST_EMPTY_VIEWTYPE));
      } else {
        //Sort by Date
        Collections.sort(documentSet.documents,
            (documentA, documentB) -> documentA.creationDate.compareTo(documentB.creationDate));

        for (TitanDocument document : documentSet.documents) {
          returnItems.add(new DocumentItem(document));
        }
      }
    }
    return returnItems;
  }

  /**
   * Returns a new set holding only documents whose name contains the filter; the original set and
   * its list are left unchanged. For example, filter "Plan" keeps "Floor Plan" but drops "plan
   * notes".
   */
  private TitanDocumentSet filterDocumentSet(TitanDocumentSet documentSet) {
    List<TitanDocument> documents = new ArrayList<>();
    String filter = this.documentNameFilter;
    if (StringUtils.isEmpty(filter)) {
      return documentSet;
    }

    // filter document set based on document name
    for (TitanDocument document: documentSet.documents) {
      if (document.name.contains(filter)) {
        documents.add(document);
      }
    }
    return new TitanDocumentSet(documentSet.orgUnit, documents);
  }

  public void setCacheSizeSetting(Integer docsCacheSetting) {
    // For example, 250 becomes "250 MB"; null hides the size text on the offline row.
    this.cacheSizeTitle = (docsCacheSetting != null) ? docsCacheSetting + " MB" : null;
    notifyDataSetChanged();
  }

  public void updateDocuments(List<TitanDocumentSet> documentSets) {
    this.documentSets = cleanDocumentSets(documentSets);
    this.items = buildItems();
    notifyDataSetChanged();
  }

  /**
   * Swaps in the updated copy of a document, matched by equals, in the first set that holds it and
   * in the first matching row. Only that one row is notified, so the sort order and filter results
   * are not recomputed.
   */
  public void updateDocument(TitanDocument document) {
    for (TitanDocumentSet documentSet : documentSets) {
      int index = documentSet.documents.indexOf(document);
      if (index >= 0) {
        documentSet.documents.set(index, document);
        break;
      }
    }
    for (int i = 0; i < items.size(); i++) {
      DocumentItem item = items.get(i);
      if (item.document != null && item.document.equals(document)) {
        DocumentItem newItem = new DocumentItem(document);
        items.set(i, newItem);
        notifyItemChanged(i);
        break;
      }
    }
  }

  private List<TitanDocumentSet> cleanDocumentSets(List<TitanDocumentSet> inSets) {
    // outSets is the caller's own list, so the placeholder sets are appended to it and it is
    // sorted in place.
    List<TitanDocumentSet> outSets = inSets;
    for (TitanOrgUnit ou : user.orgUnits) {
      if (!hasDocuments(ou, inSets)) {
        // Each of the user's org units with no set gets an empty one, so it still shows a header
        // and a "no files" row.
        outSets.add(new TitanDocumentSet(ou, new ArrayList<>()));
      }
    }

    return alphabetizeDocumentSets(outSets);
  }

  /**
   * Checks only whether a set exists for the unit, matched by equals on orgUnit; an existing set
   * with an empty list still counts as true.
   */
  private boolean hasDocuments(TitanOrgUnit ou, List<TitanDocumentSet> sets) {
    for (TitanDocumentSet set : sets) {
      if (set.orgUnit.equals(ou)) {
        return true;
      }
    }
    return false;
  }

  private List<TitanDocumentSet> alphabetizeDocumentSets(List<TitanDocumentSet> documentSets) {
    // Uses String.compareTo, which is case-sensitive, so "Zeta" sorts before "alpha" because
    // uppercase letters come first.
    Collections.sort(documentSets, (documentSetA, documentSetB) -> {
      String aName = documentSetA.orgUnit.name;
      String bName = documentSetB.orgUnit.name;
      return aName.compareTo(bName);
    });
    return documentSets;
  }

  /**
   * Removes the document from the first set that contains it, then rebuilds every row so headers
   * and placeholders stay consistent.
   */
  public void removeDocument(TitanDocument document) {
    for (TitanDocumentSet documentSet : documentSets) {
      if (documentSet.documents.contains(document)) {
        documentSet.documents.remove(document);
        break;
      }
    }
    this.items = buildItems();
    notifyDataSetChanged();
  }

  public void setDocumentFilter(String filter) {
    // Passing null or "" clears the filter and brings back the offline-access row.
    this.documentNameFilter = filter;
    this.items = buildItems();
    notifyDataSetChanged();
  }

  @Override
  public int getItemCount() {
    return items.size();
  }

  @Override
  public int getItemViewType(int position) {
    return items.get(position).viewType;
  }

  @NonNull
  @Override
  public DocumentsAdapter.DocumentViewHolder onCreateViewHolder(@NonNull ViewGroup parent,
      int viewType) {
    // OFFLINE_ACCESS_VIEWTYPE has the same value as BUTTON_VIEWTYPE, so the offline row inflates
    // item_profile_chevron_tall. Any unlisted type leaves the layout at 0.
    int layout = 0;
    switch (viewType) {
      case DocumentsAdapter.DocumentItem.HEADER_VIEWTYPE:
        layout = R.layout.section_header;
        break;
      case DocumentsAdapter.DocumentItem.CHEVRON_DOCUMENT_VIEWTYPE:
        layout = R.layout.item_selectable_document;
        break;
      case DocumentsAdapter.DocumentItem.LIST_EMPTY_VIEWTYPE:
        layout = R.layout.item_empty_list_center;
        break;
      case DocumentsAdapter.DocumentItem.BUTTON_VIEWTYPE:
        layout = R.layout.item_profile_chevron_tall;
        break;
    }
    View view = LayoutInflater.from(parent.getContext()).inflate(layout, parent, false);
    return new DocumentsAdapter.DocumentViewHolder(view, viewType);
  }

  @Override
  public void onBindViewHolder(@NonNull DocumentsAdapter.DocumentViewHolder holder, int position) {
    DocumentsAdapter.DocumentItem item = items.get(position);

    // Holders are recycled, so every branch below resets the state it sets, such as click
    // listeners, colors and visibility.
    holder.itemView.setFocusable(true);

    switch (item.viewType) {
      case DocumentItem.HEADER_VIEWTYPE: {
        holder.titleText.setText(item.title.toUpperCase());
        break;
      }
      case DocumentItem.LIST_EMPTY_VIEWTYPE: {
        holder.titleText.setText(item.title);
        holder.titleText.setTextAlignment(View.TEXT_ALIGNMENT_VIEW_START);
        holder.titleText.setTextColor(context.getResources().getColor(R.color.info));
        break;
      }
      case DocumentItem.CHEVRON_DOCUMENT_VIEWTYPE: {
        // A document that is still processing is grayed out and loses its click listener, clearing
        // any listener left by an earlier bind.
        if (!item.document.isReady()) {
          String title = item.title + " (" + context.getString(R.string.processing) + "...)";
          holder.titleText.setText(title);
          holder.titleText.setTextColor(ContextCompat.getColor(context, R.color.gray));
          holder.itemLayout.setOnClickListener(null);
        } else {
          holder.titleText.setText(item.title);
          holder.titleText.setTextColor(ContextCompat.getColor(context,R.color.colorText));
          holder.itemLayout.setOnClickListener(v -> {
            listener.clickedDocument(item.document);
          });
        }


        // handle the checkmarks for completely cached documents
        if (documentsStore != null && documentsStore.isDocumentCached(item.document)) {
          holder.checkmark.setVisibility(View.VISIBLE);
        } else {
          holder.checkmark.setVisibility(View.GONE);
        }

        // Types not listed here keep whatever icon the recycled holder last showed.
        switch(item.document.type) {
          case IMAGE:
            holder.icon.setImageDrawable(context.getResources().getDrawable(R.drawable.camera_attachment_small));
            break;
          case VIDEO:
            holder.icon.setImageDrawable(context.getResources().getDrawable(R.drawable.video_small));
            break;
          case DOCUMENT:
            holder.icon.setImageDrawable(context.getResources().getDrawable(R.drawable.document_small));
            break;
        }

        // do permission checks to show the swipe buttons
        if (holder.itemView instanceof SwipeRevealLayout) {
          ((SwipeRevealLayout) holder.itemView).close(false);
          ((SwipeRevealLayout) holder.itemView).setLockDrag(false);
          // Before this check the row is closed without animation and unlocked so a recycled
          // holder starts fresh. Users without manage permission on the document's org unit get
          // drag locked and no roles line. Each swipe button's click also closes the row with
          // animation.
          if (user != null && user.orgUnitsWithManageDocumentsPermissions().contains(item.document.orgUnit)) {
            holder.deleteLayout.setOnClickListener(v -> {
              listener.clickedDeleteDocument(item.document);
              ((SwipeRevealLayout) holder.itemView).close(true);
            });
            holder.editLayout.setOnClickListener(v -> {
              listener.clickedEditDocument(item.document);
              ((SwipeRevealLayout) holder.itemView).close(true);
            });

            holder.rolesText.setVisibility(View.VISIBLE);
            String rolesText;
            // A null or empty role list means the document is visible to everyone.
            if (item.document.getRolesWithAccess() != null && item.document.getRolesWithAccess().size() > 0) {
              rolesText = context.getString(R.string.viewable_by) + ": " +
                  TitanUtils.ListOfRolesAlphabetized(item.document.getRolesWithAccess());
            } else {
              rolesText = context.getString(R.string.viewable_by_everyone);
            }

            holder.rolesText.setText(rolesText);
          } else {
            ((SwipeRevealLayout) holder.itemView).setLockDrag(true);
            holder.rolesText.setVisibility(View.GONE);
          }
        }
        break;
      }
      case DocumentItem.OFFLINE_ACCESS_VIEWTYPE:
        holder.titleText.setText(context.getResources().getString(R.string.offline_access));
        // A null cacheSizeTitle hides the size label, so the row shows only its title.
        if (cacheSizeTitle == null) {
          holder.listText.setVisibility(View.GONE);
        } else {
          holder.listText.setVisibility(View.VISIBLE);
          holder.listText.setText(cacheSizeTitle);
        }
        holder.itemView.setOnClickListener(v -> { listener.clickedOfflineAccess(); });
    }
  }

  /**
   * Only the views of the holder's own view type are looked up; the other fields stay null.
   */
  static class DocumentViewHolder extends RecyclerView.ViewHolder {
    TextView titleText;
    TextView listText;
    TextView rolesText;
    ImageView checkmark;
    View deleteLayout;
    View editLayout;
    View itemLayout;
    ImageView icon;

    DocumentViewHolder(View itemView, int viewType) {
      super(itemView);

      switch (viewType) {
        case DocumentItem.HEADER_VIEWTYPE:
          titleText = (TextView) itemView.findViewById(R.id.header_text);
          break;
        case DocumentItem.CHEVRON_DOCUMENT_VIEWTYPE:
          this.titleText = (TextView) itemView.findViewById(R.id.title_text);
          this.rolesText = (TextView) itemView.findViewById(R.id.roles_text);
          this.checkmark = (ImageView) itemView.findViewById(R.id.checkmark);
          this.deleteLayout = itemView.findViewById(R.id.delete_layout);
          this.editLayout = itemView.findViewById(R.id.edit_layout);
          this.itemLayout = itemView.findViewById(R.id.item_layout);
          this.icon = (ImageView) itemView.findViewById(R.id.icon);
          break;
        case DocumentItem.OFFLINE_ACCESS_VIEWTYPE:
          titleText = (TextView) itemView.findViewById(R.id.title_text);
          listText = (TextView) itemView.findViewById(R.id.list_text);
          break;
        case DocumentItem.LIST_EMPTY_VIEWTYPE:
          titleText = (TextView) itemView.findViewById(R.id.empty_text);
          break;
      }
    }
  }

  /**
   * Each row is a header or placeholder (title only), a document row (document plus its name as
   * title), or the offline row (view type only). OFFLINE_ACCESS_VIEWTYPE deliberately shares value
   * 17 with BUTTON_VIEWTYPE.
   */
  private class DocumentItem {
    final static int HEADER_VIEWTYPE = 5;
    final static int LIST_EMPTY_VIEWTYPE = 1;
    final static int CHEVRON_DOCUMENT_VIEWTYPE = 3;
    final static int BUTTON_VIEWTYPE = 17;
    final static int OFFLINE_ACCESS_VIEWTYPE = BUTTON_VIEWTYPE;

    final String title;
    final int viewType;
    final TitanDocument document;

    DocumentItem(String title, int viewType) {
      document = null;
      this.title = title;
      this.viewType = viewType;
    }

    DocumentItem(int viewType) {
      document = null;
      this.viewType = viewType;
      title = null;
    }

    DocumentItem(TitanDocument document) {
      this.document = document;
      title = document.name;
      viewType = CHEVRON_DOCUMENT_VIEWTYPE;
    }
  }

  /**
   * Receives row taps. Delete and edit only fire for documents in org units the user can manage.
   */
  public interface DocumentsAdapterListener {
    void clickedDocument(TitanDocument document);
    void clickedDeleteDocument(TitanDocument document);
    void clickedEditDocument(TitanDocument document);
    void clickedOfflineAccess();
  }
}
