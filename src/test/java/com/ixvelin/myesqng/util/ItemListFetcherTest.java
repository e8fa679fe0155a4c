/*
 * Tests the two autocomplete fetchers against the backend's search endpoints using a session
 * opened for jdoe. ItemListFetcher is expected to return only the archive matching the typed term.
 * When an answer is not a JSON array, it returns the previous results. ItemListFetcherAlt fills
 * its static items list from the other endpoint.
 */
package com.ixvelin.myesqng.util;

import static org.junit.Assert.assertEquals;

import android.content.Context;

import org.robolectric.RuntimeEnvironment;

import com.ixvelin.myesqng.R;
import com.ixvelin.myesqng.TestSupport;
import com.ixvelin.myesqng.backend.Backend;
import com.ixvelin.myesqng.domain.SearchResult;

import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ItemListFetcherTest {

    @Test
    public void suggestionsAreFilteredByTheTypedTermAndKeptWhenAFetchFails() throws Exception {
        Backend backend = TestSupport.backend();
        String sid = backend.openSession("jdoe");
        Context context = RuntimeEnvironment.getApplication();

        List<SearchResult> found = new ItemListFetcher().fetchItems("h-1b", sid, "myesq",
                context.getString(R.string.SEARCH_ARCHIVES_AUTOFILL));
        assertEquals(1, found.size());
        assertEquals("H-1B lottery results, last year", found.get(0).getName());
        assertEquals("3", found.get(0).getId());

        // An unknown session answers "failed", which is no array: the last results stay.
        found = new ItemListFetcher().fetchItems("green", "no-such-session", "myesq",
                context.getString(R.string.SEARCH_ARCHIVES_AUTOFILL));
        assertEquals("3", found.get(0).getId());

        // The alternative fetcher fills its own list.
        found = new ItemListFetcherAlt().fetchItems("green card", sid, "myesq",
                context.getString(R.string.SEARCH_AUTOFILL));
        assertEquals(1, found.size());
        // The name is read from the static ItemListFetcherAlt.items, the list the alternative
        // fetcher fills, rather than from its return value.
        assertEquals("Green card interview checklist", ItemListFetcherAlt.items.get(0).getName());
    }
}
