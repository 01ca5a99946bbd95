/*
 * Shows one image full screen with pinch zoom and a progress ring, plus optional share and
 * download menu items. Instances come from the newInstance factories, which copy url, media id and
 * title into the arguments so onCreate can read them back after recreation. When built from a
 * TitanDocument, cached file bytes are used before the URL. The loaded bitmap is kept, and each
 * menu item appears only once a bitmap exists and its listener has been set through the matching
 * setter.
 */
package swipe.android.titanHst.fragments;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;

import androidx.core.content.ContextCompat;

import com.bumptech.glide.Priority;
import com.bumptech.glide.request.RequestOptions;
import com.github.lzyzsd.circleprogress.DonutProgress;

import it.sephiroth.android.library.imagezoom.ImageViewTouch;
import it.sephiroth.android.library.imagezoom.ImageViewTouchBase;

import swipe.android.titanHst.R;
import swipe.android.titanHst.data.DocumentsStore;
import swipe.android.titanHst.fragments.base.BaseFragment;
import swipe.android.titanHst.model.TitanDocument;
import swipe.android.titanHst.model.TitanDocumentType;
import swipe.android.titanHst.utils.TitanUtils;
import swipe.android.titanHst.utils.glideMods.GlideImageLoader;

public class FullImageFragment extends BaseFragment {

    private static final String URL_ARGUMENT = "URL";
    private static final String MEDIA_ID_ARGUMENT = "MEDIA_ID";
    private static final String TITLE_ARGUMENT = "TITLE";

    private String url;
    private String mediaId;
    private Bitmap image;
    private String title;
    /**
     * Set only by newInstance(TitanDocument) and not stored in the arguments, so after recreation
     * it is null and the image loads from url.
     */
    private TitanDocument document;

    ImageViewTouch imageView;

    /**
     * Held only in memory and set through the setters; neither listener is restored from the
     * arguments.
     */
    private FullImageShareListener shareListener;
    private FullImageDownloadListener downloadListener;

    public FullImageFragment() { }

    public interface FullImageShareListener {
        void selectedShareImage(Bitmap image, String url, String mediaId);
    }

    public interface FullImageDownloadListener {
        void selectedDownloadFile(String url, String fileName, TitanDocumentType documentType);
    }

    public static FullImageFragment newInstance(String url, String title) {
        // Delegates with a null media id.
        return newInstance(url, null, title);
    }

    public static FullImageFragment newInstance(TitanDocument document) {
        FullImageFragment fragment = new FullImageFragment();
        fragment.url = document.url;
        fragment.document = document;
        fragment.title = document.name;
        fragment.mediaId = document.mediaId;
        // Only url, mediaId and title go into the bundle; the document object stays in its field
        // alone.
        putArguments(fragment);
        return fragment;
    }

    private static void putArguments(FullImageFragment fragment) {
        Bundle args = new Bundle();
        args.putString(URL_ARGUMENT, fragment.url);
        args.putString(MEDIA_ID_ARGUMENT, fragment.mediaId);
        args.putString(TITLE_ARGUMENT, fragment.title);
        fragment.setArguments(args);
    }

    public static FullImageFragment newInstance(String url, String mediaId, String title) {
        FullImageFragment fragment = new FullImageFragment();
        fragment.url = url;
        fragment.title = title;
        fragment.mediaId = mediaId;
        putArguments(fragment);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle args = getArguments();
        // Arguments overwrite the fields set by newInstance, which is how they come back after the
        // fragment is recreated.
        if(args != null) {
            url = args.getString(URL_ARGUMENT);
            mediaId = args.getString(MEDIA_ID_ARGUMENT);
            title = args.getString(TITLE_ARGUMENT);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View rootView = inflater.inflate(R.layout.fragment_full_image, container, false);

        imageView = rootView.findViewById(R.id.image);
        DonutProgress progressBar = rootView.findViewById(R.id.donut_progress);
        // Hidden at first; it is handed to the image loader below.
        progressBar.setVisibility(View.GONE);
        progressBar.setUnfinishedStrokeWidth(0);
        progressBar.setUnfinishedStrokeColor(getContext() == null ? Color.WHITE : ContextCompat.getColor(getContext(), R.color.white));
        progressBar.setStartingDegree(270);
        progressBar.setFinishedStrokeWidth(20);
        progressBar.setFinishedStrokeColor(TitanUtils.getTitanColor(getContext(), R.attr.colorPrimary));

        RequestOptions requestOptions = new RequestOptions()
                .priority(Priority.HIGH);

        imageView.setDisplayType(ImageViewTouchBase.DisplayType.FIT_TO_SCREEN);


        byte[] data = null;
        if(document != null) {
            // Bytes cached for the document are used in place of the URL when present.
            data = DocumentsStore.getCachedFileData(document);
        }

        // The bitmap is stored in every case, but the menu is reloaded only on success, which is
        // when share and download can become visible.
        GlideImageLoader imageLoader = new GlideImageLoader(imageView, progressBar, (bitmap, success) -> {
            if(success) {
                reloadOptionsMenu();
            }
            image = bitmap;
        });
        // An empty byte array counts as no cached data, so the URL is loaded instead.
        if(data != null && data.length > 0) {
            imageLoader.load(data, requestOptions);
        }
        else {
            imageLoader.load(url, requestOptions);
        }

        return rootView;
    }

    @Override
    public void onDestroy() {
        image = null;
        shareListener = null;
        super.onDestroy();
    }

    // Sets up the share and download icons in the nav bar.
    @Override
    public void inflateMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.share_menu, menu);

        // Each item shows only when its listener exists and a bitmap has loaded; a download
        // listener set while the image is still loading keeps download hidden until the success
        // callback reloads the menu.
        if(shareListener != null) {
            menu.findItem(R.id.share).setVisible(image != null);
        }
        else {
            menu.findItem(R.id.share).setVisible(false);
        }

        if(downloadListener != null) {
            menu.findItem(R.id.download).setVisible(image != null);
        }
        else {
            menu.findItem(R.id.download).setVisible(false);
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item){

        // Share also requires the bitmap, since it passes it on; download passes url and title,
        // with the title given as the file name.
        if(shareListener != null && image != null && item.getItemId() == R.id.share) {
            shareListener.selectedShareImage(image, url, mediaId);
            return true;
        }
        else if(getContext()!= null && item.getItemId() == R.id.download && downloadListener != null) {
            downloadListener.selectedDownloadFile(url, title, TitanDocumentType.IMAGE);
            return true;
        }

        // Returns false instead of calling the base class, so any other item is reported as
        // unhandled here.
        return false;
    }

    @Override
    public String getTitleString() {
        if(title != null) { return title; }

        return "";
    }

    public void setShareListener(FullImageShareListener shareListener) {
        this.shareListener = shareListener;
        // Reloads the menu so the item can appear at once if the bitmap has already loaded.
        reloadOptionsMenu();
    }

    public void setDownloadListener(FullImageDownloadListener downloadListener) {
        this.downloadListener = downloadListener;
        reloadOptionsMenu();
    }
}
