// Stand-in for PSPDFKit's TabBarHidingMode (com.pspdfkit, not served).
package com.pspdfkit.configuration.activity;

public enum TabBarHidingMode {
    HIDE
}
