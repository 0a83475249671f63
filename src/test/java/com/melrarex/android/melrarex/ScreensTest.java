/*
 * Tests for plain screens and the token service. The terms and privacy screens must show their
 * string resources, and About must list the website and support items with icons.
 * CoralFirebaseInstanceIDService must write the push token only once a pool device is saved.
 */
package com.melrarex.android.melrarex;

import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.google.firebase.iid.FirebaseInstanceId;
import com.melrarex.android.melrarex.old.CoralFirebaseInstanceIDService;
import com.melrarex.android.melrarex.ui.PrivacyPolicyActivity;
import com.melrarex.android.melrarex.ui.TermsOfUseActivity;
import com.melrarex.android.melrarex.ui.about.AboutActivity;
import com.melrarex.android.melrarex.ui.about.IconWithTextView;

import org.junit.Test;
import org.robolectric.Robolectric;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

public class ScreensTest extends AppTestBase {

    /**
     * Reads the first child of the first child of the content view. The layout must have that
     * nesting, or the casts throw ClassCastException.
     */
    private static String shownText(android.app.Activity activity) {
        ViewGroup content = activity.findViewById(android.R.id.content);
        return ((TextView) ((ViewGroup) content.getChildAt(0)).getChildAt(0)).getText().toString();
    }

    @Test
    public void termsAndPrivacyPolicyShowTheirText() {
        assertEquals(app.getString(R.string.terms_of_use_text), shownText(launch(TermsOfUseActivity.class)));
        assertEquals(app.getString(R.string.privacy_policy_text), shownText(launch(PrivacyPolicyActivity.class)));
    }

    @Test
    public void aboutShowsIconWithTextItems() {
        AboutActivity about = launch(AboutActivity.class);
        ViewGroup items = (ViewGroup) ((ViewGroup) about.findViewById(android.R.id.content)).getChildAt(0);
        int[] texts = {R.string.about_website, R.string.about_support};

        // Exactly two items, in the order website then support, each with its text and a drawable
        // icon.
        assertEquals(texts.length, items.getChildCount());
        for (int i = 0; i < texts.length; i++) {
            IconWithTextView item = (IconWithTextView) items.getChildAt(i);
            assertEquals(app.getString(texts[i]), ((TextView) item.findViewById(R.id.tv_text)).getText().toString());
            assertNotNull(((ImageView) item.findViewById(R.id.iv_web_icon)).getDrawable());
        }
    }

    @Test
    public void refreshedPushTokenIsWrittenOnceAPoolDeviceIsSaved() {
        CoralFirebaseInstanceIDService service = Robolectric.setupService(CoralFirebaseInstanceIDService.class);

        // Before any pool device is saved, a token refresh writes nothing under mobiledevices.
        service.onTokenRefresh();
        assertNull(read("mobiledevices"));

        savePoolDevice(POOL);
        service.onTokenRefresh();
        // After a save, the same refresh writes the current token under this phone's pushtoken.
        assertEquals(FirebaseInstanceId.getInstance().getToken(), read("mobiledevices/" + PHONE + "/pushtoken"));
    }
}
