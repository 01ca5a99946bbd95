// Stand-in for PSPDFKit's UriAction (com.pspdfkit, not served): a link's target.
package com.pspdfkit.annotations.actions;

public class UriAction {
    private final String uri;

    public UriAction(String uri) {
        this.uri = uri;
    }
}
