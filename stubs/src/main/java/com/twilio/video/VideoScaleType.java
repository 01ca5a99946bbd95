// Stand-in for Twilio Video's VideoScaleType.
package com.twilio.video;

public enum VideoScaleType {
    ASPECT_FIT,
    ASPECT_FILL,
    ASPECT_BALANCED
}
