/*
 * Checks BaseDatabase.placePrePopulatedDatabase under Robolectric. When the named asset is absent,
 * the call is expected to report ERROR and leave an existing database file untouched. When the
 * asset exists, the call copies it over the database file once for each version number, and copies
 * again only when a higher version is given.
 */
package com.renleren.common;

import android.content.Context;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

/** Placing the database bundled in the APK's assets, as the start-up setup does on every launch. */
@RunWith(RobolectricTestRunner.class)
public class BaseDatabaseTest {

    @Test
    public void aMissingBundledCopyLeavesTheDatabaseAsItIs() throws Exception {
        Context context = CFApp.getContext();
        File db = context.getDatabasePath("missing.db");
        // Creates the databases folder so a file can be written there before the call.
        db.getParentFile().mkdirs();
        // Pre-existing content that the failed placement must not touch.
        Files.write(db.toPath(), "existing".getBytes(StandardCharsets.UTF_8));

        // No asset named missing.db exists, so the call is expected to return ERROR.
        assertEquals(BaseDatabase.ERROR, BaseDatabase.placePrePopulatedDatabase("missing.db", 3, false));
        assertEquals("existing", new String(Files.readAllBytes(db.toPath()), StandardCharsets.UTF_8));
    }

    /** Any bundled asset stands in for a database file here: the copy doesn't look inside. */
    @Test
    public void aBundledCopyIsPlacedOncePerVersion() throws Exception {
        Context context = CFApp.getContext();
        String name = "translationlabels.json";
        File db = context.getDatabasePath(name);
        byte[] bundled = Files.readAllBytes(new File("src/main/assets", name).toPath());

        // The first call at version 3 copies the asset byte for byte.
        assertEquals(BaseDatabase.PLACED, BaseDatabase.placePrePopulatedDatabase(name, 3, false));
        assertArrayEquals(bundled, Files.readAllBytes(db.toPath()));
        // Overwrites the placed copy, so bundled bytes seen later prove a fresh copy was made.
        Files.write(db.toPath(), "changed".getBytes(StandardCharsets.UTF_8));

        // The same version 3 is expected to report NOT_PLACED; version 4 then places the copy
        // again, and the bytes are back to the bundled ones.
        assertEquals(BaseDatabase.NOT_PLACED, BaseDatabase.placePrePopulatedDatabase(name, 3, false));
        assertEquals(BaseDatabase.PLACED, BaseDatabase.placePrePopulatedDatabase(name, 4, false));
        assertArrayEquals(bundled, Files.readAllBytes(db.toPath()));
    }
}
