/*
 * Checks which messages the activity sends to the UniversalLinkManager object for links that
 * arrive as VIEW intents, both on start and on later resumes. It also checks how a stored referrer
 * and the cached link change what is sent.
 */
package com.PelneFen.RoomPlanner;

import static org.junit.Assert.assertEquals;

import android.content.Intent;
import android.net.Uri;

import Managers.AppLinks.AppLinkManager;

import java.util.Arrays;
import java.util.Collections;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

public class AppLinkTest extends AppTestCase {
    private static Intent view(String link) {
        // The link argument is everything after the host: a path with a query string or with a
        // fragment.
        return new Intent(Intent.ACTION_VIEW, Uri.parse("https://app.northwind.example" + link));
    }

    /** The app comes back to the foreground with this link. */
    private void resumeWith(RoomPlannerActivity activity, String link) {
        // The activity's intent is replaced before the pause and resume, so the resume sees the
        // new link.
        activity.setIntent(view(link));
        controller.pause().resume();
    }

    @Test
    public void linksBecomeShareCodesPreviewsAndBrowserLogins() throws Exception {
        RoomPlannerActivity activity = start(view("/go?share=AB12"));
        resumeWith(activity, "/go?id=42");
        // Here the login data comes from the fragment, and in the next link it comes from the
        // query string; the key UID is sent as lower-case uid.
        resumeWith(activity, "/external-oauth/dropbox#access_token=tok&UID=5");
        resumeWith(activity, "/external-oauth/pelnefen?code=c0de&state=x");
        // The pricing path adds nothing to any of the three lists checked below.
        resumeWith(activity, "/pricing");

        assertEquals(Collections.singletonList("AB12"), sent("UniversalLinkManager", "ActivateShareCode"));
        assertEquals(Collections.singletonList("42"), sent("UniversalLinkManager", "ViewPreview"));
        assertEquals(Arrays.asList("{\"cloudService\":\"Dropbox\",\"authData\":{\"access_token\":\"tok\",\"uid\":\"5\"}}",
                        "{\"cloudService\":\"Stratus\",\"authData\":{\"code\":\"c0de\",\"state\":\"x\"}}"),
                sent("UniversalLinkManager", "HandleBrowserLogin"));
    }

    @Test
    public void theSameLinkIsSentOnce() throws Exception {
        RoomPlannerActivity activity = start(view("/go?id=42"));
        controller.pause().resume();
        // A new Intent with the same link still gives only one ViewPreview, and so does the plain
        // resume before it.
        resumeWith(activity, "/go?id=42");

        assertEquals(Collections.singletonList("42"), sent("UniversalLinkManager", "ViewPreview"));
    }

    @Test
    public void aStoredReferrerWinsOverTheIntent() throws Exception {
        // The referrer is written before start, and it is used instead of the intent's share code.
        AppLinkManager.shared().writeReferrerData(RuntimeEnvironment.getApplication(), "https://app.northwind.example/go?id=7");

        start(view("/go?share=AB12"));

        assertEquals(Collections.singletonList("7"), sent("UniversalLinkManager", "ViewPreview"));
        assertEquals(Collections.emptyList(), sent("UniversalLinkManager", "ActivateShareCode"));
    }

    @Test
    public void theCachedLinkIsHandledAgainUntilCleared() throws Exception {
        RoomPlannerActivity activity = start(view("/go?share=AB12"));

        // Handling the cached link sends the share code again; after clearing, a further call
        // sends nothing, so two are expected in all.
        activity.handleCachedUniversalLink();
        activity.clearCachedUniversalLink();
        activity.handleCachedUniversalLink();

        assertEquals(Arrays.asList("AB12", "AB12"), sent("UniversalLinkManager", "ActivateShareCode"));
    }
}
