package com.norroto.antivirus.booster.cleaner.locker;

import com.norroto.antivirus.booster.cleaner.manager.BoostAppListManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Collections;

import static org.junit.Assert.assertEquals;

@RunWith(RobolectricTestRunner.class)
public class SuggestionTest {
    /** Asked without a refresh before any refresh ran, the locker suggestions are an empty list. */
    @Test
    public void suggestionsBeforeAnyRefreshAreEmpty() {
        final Object[] got = new Object[1];
        BoostAppListManager.getInstance().getShouldAppLockerList(false, list -> got[0] = list);
        assertEquals(Collections.emptyList(), got[0]);
    }
}
