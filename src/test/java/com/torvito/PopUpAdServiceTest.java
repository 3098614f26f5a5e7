package com.torvito;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.graphics.Point;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowWindowManagerImpl;

@RunWith(RobolectricTestRunner.class)
public class PopUpAdServiceTest {

    private static void touch(View view, int action, int x, int y) {
        long now = SystemClock.uptimeMillis();
        view.dispatchTouchEvent(MotionEvent.obtain(now, now, action, x, y, 0));
    }

    @Test
    public void bubbleLoadsExpandsMovesHidesAndCloses() throws Exception {
        TestSupport.startAdServer();
        Application app = (Application) TestSupport.setUpDevice();
        PopUpAdService.spaceId = "3";
        Intent intent = new Intent(app, PopUpAdService.class).putExtra(PopUpAdService.TEST, true);
        ServiceController<PopUpAdService> controller = Robolectric.buildService(PopUpAdService.class, intent)
                .create().startCommand(0, 1);
        ShadowWindowManagerImpl windows = (ShadowWindowManagerImpl) shadowOf(
                (WindowManager) controller.get().getSystemService(Context.WINDOW_SERVICE));
        assertEquals(1, windows.getViews().size());
        PopUpAdView popup = (PopUpAdView) windows.getViews().get(0);
        TestSupport.await(() -> popup.getVisibility() == View.VISIBLE);
        ImageView icon = TestSupport.find(popup, ImageView.class);
        assertEquals(48, ((BitmapDrawable) icon.getDrawable()).getBitmap().getWidth());

        // A drag moves the bubble; on release it snaps to the nearer side edge.
        WindowManager.LayoutParams params = (WindowManager.LayoutParams) popup.getLayoutParams();
        int startX = params.x;
        touch(popup, MotionEvent.ACTION_DOWN, 250, 200);
        touch(popup, MotionEvent.ACTION_MOVE, 50, 180);
        assertEquals(startX + 200, params.x);
        Point edge = popup.getEdgePoint(params.x, params.y);
        touch(popup, MotionEvent.ACTION_UP, 50, 180);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(edge.x, params.x);

        // A tap expands it; the extended view springs up to the bottom edge.
        touch(popup, MotionEvent.ACTION_DOWN, 50, 180);
        touch(popup, MotionEvent.ACTION_UP, 52, 181);
        assertTrue(popup.isExpand());
        assertEquals(2, windows.getViews().size());
        View extended = windows.getViews().get(1);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(0, ((WindowManager.LayoutParams) extended.getLayoutParams()).y);

        // Back on the expanded bubble closes it and stops the service.
        assertTrue(popup.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK)));
        assertFalse(popup.isExpand());
        assertEquals(PopUpAdService.class.getName(), shadowOf(app).getNextStoppedService().getComponent().getClassName());

        // The ad's click opens its tracker link.
        AdWebView webview = TestSupport.find(extended, AdWebView.class);
        shadowOf(webview).getWebViewClient().shouldOverrideUrlLoading(webview, "https://elsewhere.example/");
        Intent opened = shadowOf(app).getNextStartedActivity();
        assertEquals("https://test.adserver.example/click/?sid=3", opened.getDataString());
        assertTrue((opened.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK) != 0);

        controller.withIntent(new Intent(app, PopUpAdService.class).putExtra("SHOW", false)).startCommand(0, 2);
        assertEquals(View.INVISIBLE, popup.getVisibility());
        controller.destroy();
        assertTrue(windows.getViews().isEmpty());
    }

    @Test
    @Config(qualifiers = "w540dp-h960dp-xhdpi")
    public void edgePointSnapsToTheNearerSideAndStaysOnScreen() {
        PopUpAdView popup = new PopUpAdView(Robolectric.buildService(PopUpAdService.class).create().get(), "1");
        // 1080 by 1920 px at density 2.0: the bubble is 136 by 164 px, its margin 20 and shadow 6.
        assertEquals(new Point(20, 20), popup.getEdgePoint(471, 5));
        assertEquals(new Point(918, 500), popup.getEdgePoint(472, 500));
        assertEquals(1686, popup.getEdgePoint(0, 1686).y);
        assertEquals(1680, popup.getEdgePoint(0, 1687).y);
    }
}
