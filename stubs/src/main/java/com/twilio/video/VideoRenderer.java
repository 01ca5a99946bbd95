// Stand-in for Twilio Video's VideoRenderer: something a video track draws to (no frames here).
package com.twilio.video;

public interface VideoRenderer {
}
