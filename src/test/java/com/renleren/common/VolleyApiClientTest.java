package com.renleren.common;

import java.io.FileNotFoundException;

import bolts.Task;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import pt.beware.RouteCore.Sync.MySightApi2;
import pt.beware.common.TranslationsJSON;

import static org.junit.Assert.assertTrue;

/** Files read from the APK's assets instead of the server. */
@RunWith(RobolectricTestRunner.class)
public class VolleyApiClientTest {

    @Test
    public void aFileMissingFromTheAssetsFailsTheLoad() throws Exception {
        Task<TranslationsJSON.TranslationsContainerJSON> task =
                MySightApi2.Get().load("nothing.json", TranslationsJSON.TranslationsContainerJSON.class);
        task.waitForCompletion();

        assertTrue(task.isFaulted());
        assertTrue(task.getError() instanceof FileNotFoundException);
    }
}
