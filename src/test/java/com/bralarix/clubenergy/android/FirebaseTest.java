/*
 * Drives push-token handling from login onward. A WebViewActivity launch starts the login screen,
 * SignInFlow signs in against ClubServerStub, and the test watches the shared preferences and the
 * notification posts the stub records. A repeated login with unchanged tokens posts nothing, while
 * a token refresh from FirebaseInstanceIdService posts again. With no Firebase token, login must
 * still load the club page and post nothing. Messages handed to FirebaseMessagingService are
 * checked through the notification they post and its content intent.
 */
package com.bralarix.clubenergy.android;

import static com.bralarix.SignInFlow.EMAIL;
import static com.bralarix.SignInFlow.PASSWORD;
import static com.bralarix.SignInFlow.idleUntil;
import static com.bralarix.clubenergy.android.WebViewActivityTest.CLUB_HOME;
import static com.bralarix.clubenergy.android.WebViewActivityTest.EVENTS;
import static com.bralarix.clubenergy.android.WebViewActivityTest.preferences;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.webkit.WebView;

import com.bralarix.SignInFlow;
import com.bralarix.clubenergy.android.core.firebase.FirebaseInstanceIdService;
import com.bralarix.clubenergy.android.core.firebase.FirebaseMessagingService;
import com.bralarix.clubenergy.android.view.activity.WebViewActivity;
import com.bralarix.stubs.ClubServerStub;
import com.google.firebase.iid.FirebaseInstanceId;
import com.google.firebase.messaging.RemoteMessage;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.HashMap;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class FirebaseTest {

    @Test
    public void loginPostsPushTokenOnceAndTokenRefreshPostsItAgain() throws Exception {
        ClubServerStub server = SignInFlow.server();
        WebViewActivity activity = Robolectric.buildActivity(WebViewActivity.class).setup().get();
        // With no account present, the activity's next started activity is the login screen;
        // signIn returns once that screen has finished.
        SignInFlow.signIn(SignInFlow.loginScreen(shadowOf(activity).getNextStartedActivity()), EMAIL, PASSWORD);
        String pushToken = FirebaseInstanceId.getInstance().getToken();
        // The post runs off the main thread, so the test idles until the saved push token equals
        // the Firebase one before checking anything.
        idleUntil(() -> pushToken.equals(preferences().getString(FirebaseInstanceIdService.FCM_TOKEN_PREFERENCE, null)));

        // The access token stored by sign-in must be both the session token saved in preferences
        // and the login_token the server received.
        String token = AccountManager.get(activity).peekAuthToken(new Account(EMAIL, SignInFlow.accountType()), SignInFlow.accountType());
        assertEquals(pushToken, preferences().getString(FirebaseInstanceIdService.FCM_TOKEN_PREFERENCE, null));
        assertEquals(token, preferences().getString(FirebaseInstanceIdService.SESSION_TOKEN_PREFERENCE, null));
        assertEquals(1, server.notifications.size());
        assertEquals(token, server.notifications.get(0).get("login_token"));
        assertEquals(pushToken, server.notifications.get(0).get("notification_token"));

        // A page start logs in again, with nothing changed.
        WebView view = activity.findViewById(R.id.webview);
        // The page-start hook is called on the client directly, which makes the activity log in
        // again with the same tokens.
        shadowOf(view).getWebViewClient().onPageStarted(view, CLUB_HOME, null);
        shadowOf(Looper.getMainLooper()).idle();
        // The sleep gives any background post time to reach the server, so a count still at one
        // shows no second post was made.
        Thread.sleep(500);
        assertEquals(1, server.notifications.size());

        // A refresh posts even though both tokens are unchanged, giving a second entry with the
        // same pair.
        Robolectric.buildService(FirebaseInstanceIdService.class).create().get().onTokenRefresh();
        idleUntil(() -> server.notifications.size() > 1);
        assertEquals(2, server.notifications.size());
        assertEquals(token, server.notifications.get(1).get("login_token"));
        assertEquals(pushToken, server.notifications.get(1).get("notification_token"));
    }

    @Test
    public void loginBeforeThePushTokenIsMadeLoadsTheClubAndPostsNothing() throws Exception {
        ClubServerStub server = SignInFlow.server();
        String pushToken = FirebaseInstanceId.getInstance().getToken();
        // With the Firebase token set to null, sign-in still has to reach club home, and the
        // server must see no notification post.
        FirebaseInstanceId.getInstance().setToken(null);
        try {
            WebViewActivity activity = Robolectric.buildActivity(WebViewActivity.class).setup().get();
            SignInFlow.signIn(SignInFlow.loginScreen(shadowOf(activity).getNextStartedActivity()), EMAIL, PASSWORD);
            WebView view = activity.findViewById(R.id.webview);
            idleUntil(() -> CLUB_HOME.equals(shadowOf(view).getLastLoadedUrl()));
            assertEquals(CLUB_HOME, shadowOf(view).getLastLoadedUrl());
            assertEquals(0, server.notifications.size());
            assertFalse(activity.isFinishing());
        } finally {
            // Restores the previous token even when an assertion above fails.
            FirebaseInstanceId.getInstance().setToken(pushToken);
        }
    }

    @Test
    public void pushMessageShowsNotificationThatOpensItsUrl() {
        FirebaseMessagingService service = Robolectric.buildService(FirebaseMessagingService.class).create().get();
        Map<String, String> data = new HashMap<>();
        data.put("title", "Match day");
        data.put("message", "Doors open at six");
        data.put("url", EVENTS);
        // The title, message and url keys become the notification title, its text and the data of
        // an ACTION_VIEW intent for WebViewActivity.
        service.onMessageReceived(new RemoteMessage(data));

        NotificationManager manager = (NotificationManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.NOTIFICATION_SERVICE);
        Notification notification = shadowOf(manager).getAllNotifications().get(0);
        assertEquals("Match day", shadowOf(notification).getContentTitle().toString());
        assertEquals("Doors open at six", shadowOf(notification).getContentText().toString());
        assertEquals(R.drawable.logo_club, notification.getSmallIcon().getResId());
        Intent open = shadowOf(notification.contentIntent).getSavedIntent();
        assertEquals(WebViewActivity.class.getName(), open.getComponent().getClassName());
        assertEquals(Intent.ACTION_VIEW, open.getAction());
        assertEquals(EVENTS, open.getDataString());

        data.remove("url");
        // Without a url key, the content intent carries neither an action nor any data.
        service.onMessageReceived(new RemoteMessage(data));
        Intent plain = shadowOf(shadowOf(manager).getAllNotifications().get(0).contentIntent).getSavedIntent();
        assertNull(plain.getAction());
        assertNull(plain.getData());
    }
}
