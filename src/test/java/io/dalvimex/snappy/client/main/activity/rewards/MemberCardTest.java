/*
 * Drives the member's store card from the rewards screen and then its history list. The QR code on
 * the card is decoded with RewardsScreens.qrText and must be a user URL ending in 24 lowercase hex
 * digits. The test then moves the main looper's clock forward by the refresh period shown on the
 * label, and a different code has to appear. Last, the history button opens
 * RewardsHistoryActivity. Its list must first hold 17 rows, and after scrolling to the last one,
 * row 16 must show a bonus entry worth 50 points.
 */
package io.dalvimex.snappy.client.main.activity.rewards;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static io.dalvimex.snappy.client.main.activity.rewards.RewardsScreens.qrText;
import static io.dalvimex.snappy.client.main.activity.rewards.RewardsScreens.text;

import android.os.Looper;
import android.view.View;
import android.widget.ImageView;

import androidx.recyclerview.widget.RecyclerView;

import org.junit.Test;

import java.time.Duration;

import io.dalvimex.snappy.AppTest;
import io.dalvimex.snappy.R;

public class MemberCardTest extends AppTest {

    @Test
    public void memberQrRefreshesAndHistoryPages() {
        RewardsActivity rewards = RewardsScreens.openRewards(this);
        click(rewards.findViewById(R.id.rewards_store_card));
        RewardsStoreCardDetailActivity card = RewardsScreens.next(RewardsStoreCardDetailActivity.class);
        ImageView qr = card.findViewById(R.id.rewards_qr_code);
        // qrText returns null until the ImageView holds a BitmapDrawable, so this waits for the
        // first code to be drawn. A drawn bitmap that zxing cannot read fails the test with an
        // AssertionError rather than returning null.
        until("the member QR code", () -> qrText(qr) != null);
        String first = qrText(qr);
        assertTrue(first, first.matches("https://qrapp\\.example/app/user/[0-9a-f]{24}"));
        assertEquals("Code refreshes in 240 seconds", text(card, R.id.rewards_qr_code_refresh_label));

        // idleFor advances Robolectric's paused main looper clock by 240 seconds, the same period
        // the label states, so work posted with that delay runs at once without real waiting.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(240));
        until("a fresh QR code", () -> !first.equals(qrText(qr)));

        click(card.findViewById(R.id.rewards_history));
        RewardsHistoryActivity history = RewardsScreens.next(RewardsHistoryActivity.class);
        assertEquals("GoPlace Kitchen King West", text(history, R.id.header_title));
        RecyclerView list = history.findViewById(R.id.reward_history_list);
        // Positions count from 0, so with 17 rows position 16 is the last row of the first page.
        until("the first page", () -> list.getAdapter().getItemCount() == 17);
        list.smoothScrollToPosition(16);
        until("the second page", () -> row(list, 16) != null && text(row(list, 16), R.id.reward_transaction_type).equals("First order bonus"));
        assertEquals("50 points", text(row(list, 16), R.id.reward_transaction_credit));
    }

    /**
     * findViewByPosition returns null for a position with no laid-out view, which is why the wait
     * checks for null before reading a row's text.
     */
    private static View row(RecyclerView list, int position) {
        return list.getLayoutManager().findViewByPosition(position);
    }
}
