/*
 * Taps the first punch card on the rewards screen in two states. With three K800 counter orders,
 * which take the coffee card from 7 to 10 of 10 in StoreRewardsTest, the tap opens
 * RewardsQRActivity. Its QR code decodes to a redeem URL carrying the member's id and the card's
 * code. Without that order, the tap brings up a refusal dialog and no activity starts.
 */
package io.dalvimex.snappy.client.main.activity.rewards;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.RecyclerView;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

import io.dalvimex.snappy.AppTest;
import io.dalvimex.snappy.R;

public class PunchCardTest extends AppTest {

    @Test
    public void earnedPunchCardShowsItsQr() {
        backend.counterOrder("u1001", "9026", "K800", 3);
        RewardsActivity rewards = RewardsScreens.openRewards(this);
        // Child 0 is the first laid-out row of the punch card list, which holds the card being
        // tested.
        click(((RecyclerView) rewards.findViewById(R.id.rewards_punch_card_view)).getChildAt(0));
        RewardsQRActivity qrScreen = RewardsScreens.next(RewardsQRActivity.class);
        assertEquals("Coffee Club", RewardsScreens.text(qrScreen, R.id.item_title));
        ImageView qr = qrScreen.findViewById(R.id.item_qr_code);
        until("the punch card's QR code", () -> RewardsScreens.qrText(qr) != null);
        assertEquals("https://rewards.example/app/punchcard/redeem?customerId=u1001&code=PC-COFFEE", RewardsScreens.qrText(qr));
    }

    @Test
    public void unearnedPunchCardIsRefused() {
        RewardsActivity rewards = RewardsScreens.openRewards(this);
        click(((RecyclerView) rewards.findViewById(R.id.rewards_punch_card_view)).getChildAt(0));
        // The cast expects the androidx AlertDialog, so the refusal must be built with the
        // appcompat dialog class.
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        // The refusal text sits in the dialog's title, so it is read through appcompat's
        // alertTitle id and not the message view.
        assertEquals("This punch card cannot be used now.", ((TextView) dialog.findViewById(androidx.appcompat.R.id.alertTitle)).getText().toString());
        // getNextStartedActivity returns null when nothing is queued, which proves the refused tap
        // started no screen.
        assertNull(shadowOf(app).getNextStartedActivity());
    }
}
