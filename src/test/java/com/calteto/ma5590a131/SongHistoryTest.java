/*
 * Tests the song history screen against a local test station. setUp serves a two-track history,
 * starts the host on the history intent and waits until the list shows both rows. Each test then
 * reads rows through the adapter, or changes the station's answer and resumes the screen so that
 * it fetches again. The station's request counter orders the steps: setUp's fetch brings it to 1,
 * so each resume names the count that the next answered fetch reaches.
 */
package com.calteto.ma5590a131;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class SongHistoryTest {
    private TestStation station;
    private Host host;

    @Before
    public void setUp() throws Exception {
        station = new TestStation();
        station.bodies.put("History", "{\"tracks\": ["
                + "{\"title\": \"Nina Vale - Harbour Lights\", \"artwork_url\": \"http://localhost:8090/logo.png\"},"
                + "{\"title\": \"Station ID\", \"artwork_url\": \"http://localhost:8090/logo.png\"}]}");
        host = new Host(PlayerService.INTENT_HISTORY);
        // Setup fails unless both rows appear, so every test starts from the same two rows.
        assertTrue(host.runUntil(() -> list().getAdapter().getCount() == 2, 5));
    }

    @After
    public void tearDown() {
        // The station binds fixed port 8090, so it must stop after every test or the next setUp
        // cannot bind that port again.
        host.service.get().onTaskRemoved(null);
        station.stop();
    }

    private ListView list() {
        return host.activity.get().findViewById(R.id.lvMain);
    }

    private View row(int position) {
        return list().getAdapter().getView(position, null, list());
    }

    private String text(int position, int id) {
        return ((TextView) row(position).findViewById(id)).getText().toString();
    }

    /** Resumes the screen, which fetches again, and waits for the station to answer. */
    private void resume(int requests) {
        host.activity.pause().resume();
        // The wait's result is not checked, so when the count can't be reached, resume just waits
        // out the limit and then delivers.
        host.runUntil(() -> station.requests.get() >= requests, 5);
        Host.pause(200);
        host.deliver();
    }

    @Test
    public void historyListsEachTrack() {
        assertEquals("Harbour Lights", text(0, R.id.title));
        assertEquals("Nina Vale", text(0, R.id.artist));
        assertEquals(View.VISIBLE, row(0).findViewById(R.id.artwork).getVisibility());
        assertEquals("Station ID", text(1, R.id.title));
        // "Station ID" has no " - " separator, so the whole string becomes the song and the artist
        // stays empty.
        assertEquals("", text(1, R.id.artist));

        resume(2);
        assertEquals(2, list().getAdapter().getCount());
    }

    @Test
    public void failedFetchKeepsTheRows() {
        station.bodies.put("History", "{\"error\": \"busy\"}");
        resume(2);
        assertEquals(2, list().getAdapter().getCount());

        station.stop();
        // The stopped server answers nothing, so the counter stays at 2, this resume only waits
        // out its limit, and the failed fetch must leave the earlier rows in place.
        resume(3);
        assertEquals(2, list().getAdapter().getCount());
        assertEquals("Harbour Lights", text(0, R.id.title));
    }

    @Test
    public void rowsChangeOnlyOnTheMainThread() {
        station.bodies.put("History", "{\"tracks\": [{\"title\": \"Station ID\", \"artwork_url\": \"\"}]}");
        host.activity.pause().resume();
        // Polls in steps of 50, for at most 100 rounds, until work is queued on the main looper
        // after the refetch.
        for (int i = 0; i < 100 && shadowOf(Looper.getMainLooper()).isIdle(); i++) {
            Host.pause(50);
        }
        // The queued work hasn't run yet, so the list still holds the old rows; the one-row answer
        // shows up only once the main looper runs.
        assertEquals(2, list().getAdapter().getCount());
        assertTrue(host.runUntil(() -> list().getAdapter().getCount() == 1, 5));
    }
}
