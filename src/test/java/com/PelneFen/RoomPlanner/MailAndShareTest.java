/*
 * Checks mailing and sharing of files through the app's file provider. showMailComposer must move
 * the attachment into the external cache, delete older cached files with the same extension and
 * start a send intent whose stream is the provider URI. openSocialPanel must draw the logo onto a
 * PNG snapshot, copy it into the external cache and start a chooser for an image share, with a
 * Show message to the indicator mediator before the work and a Hide after it. The file helper
 * creates empty files, so only names, extensions and existence matter.
 */
package com.PelneFen.RoomPlanner;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.net.Uri;

import java.io.File;
import java.io.FileOutputStream;
import java.util.Arrays;
import java.util.Collections;

import org.junit.Test;
import org.robolectric.annotation.GraphicsMode;

@GraphicsMode(GraphicsMode.Mode.NATIVE) // the snapshot is drawn on a real Canvas
public class MailAndShareTest extends AppTestCase {
    /**
     * A near-white fill that differs from the logo color, so each sampled pixel shows whether it
     * is snapshot or logo.
     */
    private static final int kSnapshotColor = Color.rgb(250, 250, 250);
    private static final int kLogoColor = Color.rgb(0x1E, 0x4A, 0x8C); // res/drawable/logo.png, 200 x 80

    /**
     * Creates an empty file, closing the stream at once, and returns the file.
     */
    private static File file(File dir, String name) throws Exception {
        File file = new File(dir, name);
        new FileOutputStream(file).close();
        return file;
    }

    @Test
    public void mailMovesTheAttachmentIntoTheExternalCacheReplacingOldOnesOfItsType() throws Exception {
        RoomPlannerActivity activity = start();
        File cache = activity.getExternalCacheDir();
        File oldPlan = file(cache, "old.pdf");
        File keptImage = file(cache, "kept.png");
        File plan = file(activity.getFilesDir(), "plan.pdf");

        activity.showMailComposer("ann@example.com", "My plan", "See attached.", plan.getPath(), "false");

        Intent mail = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, mail.getAction());
        assertEquals("message/rfc822", mail.getType());
        assertArrayEquals(new String[] {"ann@example.com"}, mail.getStringArrayExtra(Intent.EXTRA_EMAIL));
        assertEquals("My plan", mail.getStringExtra(Intent.EXTRA_SUBJECT));
        assertEquals("See attached.", mail.getStringExtra(Intent.EXTRA_TEXT));
        assertEquals(Uri.parse("content://com.PelneFen.RoomPlannerLE.provider/shared_snapshots/plan.pdf"),
                mail.getParcelableExtra(Intent.EXTRA_STREAM));
        // The source is moved, not copied, so it is gone from the files directory; the older .pdf
        // is deleted, but the cached file of another type stays.
        assertFalse(plan.exists());
        assertFalse(oldPlan.exists());
        assertTrue(keptImage.exists());
    }

    @Test
    public void attachmentThatCannotBeCopiedIsKept() throws Exception {
        RoomPlannerActivity activity = start();
        // A non-empty directory that holds the attachment's name in the cache makes the copy fail.
        File inTheWay = new File(activity.getExternalCacheDir(), "plan.pdf");
        inTheWay.mkdir();
        file(inTheWay, "page.txt");
        File plan = file(activity.getFilesDir(), "plan.pdf");

        activity.showMailComposer("ann@example.com", "My plan", "See attached.", plan.getPath(), "false");

        // When the copy fails, the source file must remain.
        assertTrue(plan.exists());
    }

    @Test
    public void mailWithoutAttachmentAttachesNothingAndClearingEmptiesTheCache() throws Exception {
        RoomPlannerActivity activity = start();
        File cached = file(activity.getExternalCacheDir(), "kept.png");

        // An empty attachment path gives a mail with no stream extra and leaves the cached files
        // alone.
        activity.showMailComposer("ann@example.com", "Hello", "", "", "false");
        assertNull(shadowOf(activity).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_STREAM));
        assertTrue(cached.exists());

        activity.clearExternalCache();
        assertFalse(cached.exists());
    }

    /**
     * Writes a 400 by 300 snapshot filled with kSnapshotColor and counts the earlier Hide messages
     * so that the await waits for this call's own Hide. Returns six pixels from the shared copy,
     * taken inside and just outside the logo's top-left and bottom-right corners.
     */
    private static int[] shareSnapshot(RoomPlannerActivity activity, boolean isPhone) throws Exception {
        Bitmap snapshot = Bitmap.createBitmap(400, 300, Bitmap.Config.ARGB_8888);
        snapshot.eraseColor(kSnapshotColor);
        File file = new File(activity.getFilesDir(), "snapshot.png");
        try (FileOutputStream out = new FileOutputStream(file)) {
            snapshot.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        int hides = sent("Activity Indicator Native Mediator", "Hide").size();

        activity.openSocialPanel(file.getPath(), isPhone);
        // The share finishes asynchronously, so the Hide count must rise before the chooser is
        // read.
        await(() -> sent("Activity Indicator Native Mediator", "Hide").size() > hides);

        Intent chooser = shadowOf(activity.getApplication()).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent share = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("image/png", share.getType());
        assertEquals(Uri.parse("content://com.PelneFen.RoomPlannerLE.provider/shared_snapshots/snapshot.png"),
                share.getParcelableExtra(Intent.EXTRA_STREAM));
        Bitmap shared = BitmapFactory.decodeFile(new File(activity.getExternalCacheDir(), "snapshot.png").getPath());
        // The logo's corners and the snapshot just outside them.
        return new int[] {shared.getPixel(19, 19), shared.getPixel(20, 20), shared.getPixel(219, 99),
                shared.getPixel(221, 101), shared.getPixel(319, 139), shared.getPixel(321, 141)};
    }

    @Test
    public void shareDrawsTheLogoOnTheSnapshotAndOffersItThroughTheFileProvider() throws Exception {
        RoomPlannerActivity activity = start();
        File earlierSnapshot = file(activity.getExternalCacheDir(), "earlier.png");
        File plan = file(activity.getExternalCacheDir(), "plan.pdf");

        // On a phone the logo spans (20, 20) to (219, 99), 200 by 80 with a 20 pixel margin, so
        // (221, 101) is snapshot. With isPhone false the logo is 1.5 times as large, 300 by 120,
        // reaching (319, 139), and only (321, 141) falls outside it.
        assertArrayEquals(new int[] {kSnapshotColor, kLogoColor, kLogoColor, kSnapshotColor, kSnapshotColor, kSnapshotColor},
                shareSnapshot(activity, true));
        assertArrayEquals(new int[] {kSnapshotColor, kLogoColor, kLogoColor, kLogoColor, kLogoColor, kSnapshotColor},
                shareSnapshot(activity, false));
        // Each share sends one Show with the same message, so the two calls give two.
        assertEquals(Arrays.asList("Preparing snapshot...", "Preparing snapshot..."),
                sent("Activity Indicator Native Mediator", "Show"));
        // Sharing deletes the earlier cached .png but leaves the .pdf.
        assertFalse(earlierSnapshot.exists());
        assertTrue(plan.exists());
    }

    @Test
    public void shareWithAnEmptyPathDoesNothing() throws Exception {
        RoomPlannerActivity activity = start();

        // With an empty path the call returns before it sends any Unity message or starts any
        // activity.
        activity.openSocialPanel("", true);

        assertEquals(Collections.emptyList(), Start.unityMessages());
        assertNull(shadowOf(activity.getApplication()).getNextStartedActivity());
    }
}
