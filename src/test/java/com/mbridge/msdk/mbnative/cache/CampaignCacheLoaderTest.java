/*
 * Checks a campaign cache loader that stores campaigns by unit and ad type at two levels: level 1
 * for fresh campaigns and level 2 for expired ones until they pass the keep window. The settings
 * from setUp give a fresh window of 60 seconds and a keep window of 600 seconds. campaign()
 * back-dates each timestamp so it lands in one band or the other. Some tests query the loader's
 * database directly at level 1 or 2 to see where rows went. Async stores run on the shared
 * executor, so those tests submit an empty task and block on it before reading back.
 */
package com.mbridge.msdk.mbnative.cache;

import static org.junit.Assert.*;

import com.mbridge.msdk.foundation.controller.SdkController;
import com.mbridge.msdk.foundation.entity.CampaignEx;
import com.mbridge.msdk.foundation.same.thread.ThreadManager;
import com.mbridge.msdk.out.Campaign;
import com.mbridge.msdk.setting.SettingManager;
import com.mbridge.msdk.setting.UnitSettings;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class CampaignCacheLoaderTest {
    /**
     * The ad type used by every campaign built here, by the loader and by the direct database
     * queries.
     */
    private static final int AD_TYPE = 94;
    private CampaignCacheLoader loader;

    @Before
    public void setUp() {
        SdkController.getInstance().init(RuntimeEnvironment.getApplication(), "cache-app");
        // fresh for 60 s, kept 600 s
        SettingManager.getInstance().setSettings("cache-app", new UnitSettings(1, 60, 600));
        loader = new CampaignCacheLoader(AD_TYPE);
    }

    private static CampaignEx campaign(String id, long ageSeconds) {
        CampaignEx c = new CampaignEx();
        c.setId(id);
        c.setAdType(AD_TYPE);
        // Turns the age in seconds into milliseconds. An age of 120 puts the timestamp two minutes
        // back: past the 60 s fresh window but inside the 600 s keep window.
        c.setTimestamp(System.currentTimeMillis() - ageSeconds * 1000);
        return c;
    }

    /**
     * Takes Object so the loader's results can be passed without casting. A null result becomes an
     * empty list, so assertEquals compares id lists in both cases.
     */
    private static List<String> ids(Object campaigns) {
        List<String> ids = new ArrayList<>();
        if (campaigns != null) {
            for (Object c : (List<?>) campaigns) {
                ids.add(((Campaign) c).getId());
            }
        }
        return ids;
    }

    @Test
    public void storedCampaignsAreReadBackWhileValid() {
        loader.storeCampaigns("u1", Arrays.asList(campaign("a", 0), campaign("b", 0)));
        // The second argument caps the count: 10 returns both campaigns, 1 returns only the first
        // one stored.
        assertEquals(Arrays.asList("a", "b"), ids(loader.loadValidCampaigns("u1", 10)));
        assertEquals(Arrays.asList("a"), ids(loader.loadValidCampaigns("u1", 1)));
        // Nothing has expired, so level 2 has no rows and reads back as null, not as an empty
        // list.
        assertNull(loader.loadLongTermCampaigns("u1", 10));
        assertNull("other unit", loader.loadValidCampaigns("u2", 10));
    }

    @Test
    public void expiredCampaignsMoveToLongTermAndAreDeletedThere() {
        loader.storeCampaigns("u1", Arrays.asList(campaign("old", 120)));
        assertNull(loader.loadValidCampaigns("u1", 10));
        assertNull("moved, not left at level 1", loader.campaignDb.queryCampaigns("u1", 10, 1, AD_TYPE));
        assertEquals(Arrays.asList("old"), ids(loader.loadLongTermCampaigns("u1", 10)));

        // At 700 s the campaign is past the keep window, so neither load returns anything and the
        // direct level 2 query is null as well.
        loader.storeCampaigns("u1", Arrays.asList(campaign("older", 700)));
        assertNull(loader.loadValidCampaigns("u1", 10));
        assertNull(loader.loadLongTermCampaigns("u1", 10));
        assertNull("deleted", loader.campaignDb.queryCampaigns("u1", 10, 2, AD_TYPE));
    }

    @Test
    public void anOlderCampaignStoredAfterAFreshOneStillExpires() {
        // A single expired campaign in the stored batch is enough: no campaign comes back as
        // valid, and both are listed at level 2 with the old one first.
        loader.storeCampaigns("u1", Arrays.asList(campaign("fresh", 0), campaign("old", 120)));
        assertNull(loader.loadValidCampaigns("u1", 10));
        assertEquals(Arrays.asList("old", "fresh"), ids(loader.loadLongTermCampaigns("u1", 10)));
    }

    @Test
    public void storeAsyncClearsAtOnceAndSavesOnTheWorker() throws Exception {
        loader.storeCampaigns("u1", Arrays.asList(campaign("stale", 0)));
        // The stale row is expected to be cleared before this call returns, while the new rows are
        // written on the worker.
        loader.storeCampaignsAsync("u1", Arrays.asList(campaign("n1", 0), campaign("n2", 0)), null);
        // Blocks until the empty task has run, after the save submitted earlier.
        ThreadManager.getExecutor().submit(() -> { }).get();
        assertEquals(Arrays.asList("n1", "n2"), ids(loader.loadValidCampaigns("u1", 10)));
    }

    @Test
    public void saveCampaignWritesOneCampaignAndReplacesItsMatch() {
        CampaignEx c = campaign("one", 0);
        c.setCacheLevel(1);
        loader.saveCampaign("u1", c, null);
        // Saving the same campaign again with an older timestamp replaces the first row. One row
        // remains, and it carries the new timestamp.
        c.setTimestamp(c.getTimestamp() - 1000);
        loader.saveCampaign("u1", c, null);
        List<?> saved = (List<?>) loader.loadValidCampaigns("u1", 10);
        assertEquals(1, saved.size());
        assertEquals(c.getTimestamp(), ((CampaignEx) saved.get(0)).getTimestamp());

        // A plain Campaign that is not a CampaignEx is expected to be ignored, so only "one"
        // remains.
        Campaign plain = new Campaign();
        plain.setId("plain");
        loader.saveCampaign("u1", plain, null);
        assertEquals(Arrays.asList("one"), ids(loader.loadValidCampaigns("u1", 10)));
    }

    @Test
    public void storeReplacesTheUnitsCacheButEmptyOrNullListsKeepIt() {
        loader.storeCampaigns("u1", Arrays.asList(campaign("a", 0)));
        loader.storeCampaigns("u1", Arrays.asList(campaign("b", 0)));
        assertEquals(Arrays.asList("b"), ids(loader.loadValidCampaigns("u1", 10)));
        // Empty or null lists, whether stored directly or async, leave the cached "b" in place.
        loader.storeCampaigns("u1", new ArrayList<CampaignEx>());
        loader.storeCampaigns("u1", null);
        loader.storeCampaignsAsync("u1", new ArrayList<CampaignEx>(), "tag");
        assertEquals(Arrays.asList("b"), ids(loader.loadValidCampaigns("u1", 10)));
    }

    @Test
    public void taggedStoreClearsOnlyBidCampaigns() throws Exception {
        CampaignEx bid = campaign("bid", 0);
        // With a tag, only campaigns that carry a bid token are cleared. "plain" stays and "new"
        // is listed after it.
        bid.setBidToken("token");
        loader.storeCampaigns("u1", Arrays.asList(campaign("plain", 0), bid));
        loader.storeCampaignsAsync("u1", Arrays.asList(campaign("new", 0)), "tag");
        ThreadManager.getExecutor().submit(() -> { }).get();
        assertEquals(Arrays.asList("plain", "new"), ids(loader.loadValidCampaigns("u1", 10)));
    }
}
