// Stand-in for PSPDFKit's PdfActivityIntentBuilder (com.pspdfkit, not served): the intent that
// opens a document in a PdfActivity.
package com.pspdfkit.ui;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import com.pspdfkit.configuration.activity.PdfActivityConfiguration;

public class PdfActivityIntentBuilder {
    static final String EXTRA_CONFIGURATION = "PSPDF.Configuration";

    private final Context context;
    private final Uri documentUri;
    private PdfActivityConfiguration configuration;
    private Class<? extends PdfActivity> activityClass = PdfActivity.class;

    private PdfActivityIntentBuilder(Context context, Uri documentUri) {
        this.context = context;
        this.documentUri = documentUri;
    }

    public static PdfActivityIntentBuilder fromUri(Context context, Uri documentUri) {
        return new PdfActivityIntentBuilder(context, documentUri);
    }

    public PdfActivityIntentBuilder configuration(PdfActivityConfiguration configuration) {
        this.configuration = configuration;
        return this;
    }

    public PdfActivityIntentBuilder activityClass(Class<? extends PdfActivity> activityClass) {
        this.activityClass = activityClass;
        return this;
    }

    public Intent build() {
        Intent intent = new Intent(context, activityClass);
        intent.setData(documentUri);
        if (configuration != null) {
            intent.putExtra(EXTRA_CONFIGURATION, configuration);
        }
        return intent;
    }
}
