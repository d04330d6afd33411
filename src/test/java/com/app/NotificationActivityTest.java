/*
 * Starts NotificationActivity with a voucher address in its intent and checks that the WebView
 * loaded exactly that address.
 */
package com.app;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.ViewGroup;
import android.webkit.WebView;

import com.app.activity.NotificationActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class NotificationActivityTest {

    @Test
    public void showsTheVoucherPage() {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), NotificationActivity.class)
                .putExtra("pushNotifURL", "https://deals.example/vouchers/?id=7");
        // setup drives the activity through create, start and resume, so onCreate has already set
        // its content view.
        NotificationActivity activity = Robolectric.buildActivity(NotificationActivity.class, intent).setup().get();
        ViewGroup content = activity.findViewById(android.R.id.content);
        // setContentView makes the WebView the content frame's first child. The shadow records the
        // last address passed to loadUrl.
        assertEquals("https://deals.example/vouchers/?id=7", shadowOf((WebView) content.getChildAt(0)).getLastLoadedUrl());
    }
}
