/*
 * Packages a deferred call to BroadcastMessageSender's
 * _lambda$sendWithMedia$10$BroadcastMessageSender as a Runnable, so the send can be handed to
 * whatever runs it. The org unit, two strings, document type, three sets and the error and success
 * callbacks are fixed at construction, and run takes no input and returns nothing.
 */
package swipe.android.titanHst.data;

import java.util.Set;

import swipe.android.titanHst.model.TitanDocumentType;
import swipe.android.titanHst.model.TitanOrgUnit;

public final class _$$Lambda$BroadcastMessageSender$yljyH0Rw_1Fb9S5ehOhiw49htzc implements Runnable {
    public final BroadcastMessageSender f$0;
    public final TitanOrgUnit f$1;
    public final String f$2;
    public final String f$3;
    public final TitanDocumentType f$4;
    public final Set f$5;
    public final Set f$6;
    public final Set f$7;
    public final BroadcastMessageSender.SendBroadcastError f$8;
    public final BroadcastMessageSender.SendBroadcastSuccess f$9;

    public _$$Lambda$BroadcastMessageSender$yljyH0Rw_1Fb9S5ehOhiw49htzc(BroadcastMessageSender broadcastMessageSender, TitanOrgUnit titanOrgUnit, String str, String str2, TitanDocumentType titanDocumentType, Set set, Set set2, Set set3, BroadcastMessageSender.SendBroadcastError sendBroadcastError, BroadcastMessageSender.SendBroadcastSuccess sendBroadcastSuccess) {
        this.f$0 = broadcastMessageSender;
        this.f$1 = titanOrgUnit;
        this.f$2 = str;
        this.f$3 = str2;
        this.f$4 = titanDocumentType;
        this.f$5 = set;
        this.f$6 = set2;
        this.f$7 = set3;
        this.f$8 = sendBroadcastError;
        this.f$9 = sendBroadcastSuccess;
    }

    @Override
    public final void run() {
        this.f$0._lambda$sendWithMedia$10$BroadcastMessageSender(this.f$1, this.f$2, this.f$3, this.f$4, this.f$5, this.f$6, this.f$7, this.f$8, this.f$9);
    }
}
