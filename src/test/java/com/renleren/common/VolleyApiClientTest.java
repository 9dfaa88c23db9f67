/*
 * Tests two failure paths of MySightApi2's client: loading a JSON file the assets lack, and a POST
 * to a URL that StubServer answers with an error. Both tests check only that the returned Bolts
 * task ends faulted.
 */
package com.renleren.common;

import android.os.Looper;

import java.io.FileNotFoundException;

import bolts.Task;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import pt.beware.RouteCore.Sync.MySightApi2;
import pt.beware.common.TranslationsJSON;
import stubs.StubServer;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Files read from the APK's assets instead of the server, and posts to the server. */
@RunWith(RobolectricTestRunner.class)
public class VolleyApiClientTest {

    @Test
    public void aFileMissingFromTheAssetsFailsTheLoad() throws Exception {
        Task<TranslationsJSON.TranslationsContainerJSON> task =
                MySightApi2.Get().load("nothing.json", TranslationsJSON.TranslationsContainerJSON.class);
        // waitForCompletion blocks the test thread, so this load is expected to end without the
        // main looper being run.
        task.waitForCompletion();

        assertTrue(task.isFaulted());
        // The fault is expected to be the file-not-found error itself, not a wrapper around it.
        assertTrue(task.getError() instanceof FileNotFoundException);
    }

    @Test
    public void aPostTheServerAnswersWithAnErrorFailsTheTask() throws Exception {
        StubServer.start();
        Task<Object> task = MySightApi2.Get().client.post("http://api.example/nothing", new Object(), Object.class);
        // The reply comes back through the main looper, so pending work there is run in a loop
        // with short sleeps until the task completes; there is no time limit.
        while (!task.isCompleted()) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }

        assertTrue(task.isFaulted());
    }
}
