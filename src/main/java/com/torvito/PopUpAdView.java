/*
 * Shows a floating pop-up ad with two states: a small collapsed tile holding an app icon and
 * caption, and an expanded panel holding an ad web view. loadAd builds a request URL from the
 * space id and device info, fetching device info first when it is not ready. The AdRequest
 * callback fills the icon and HTML and calls show; the web view's onLoad then marks the ad ready
 * and tells the listener. Taps switch between the two states, and a close or click inside the web
 * view collapses with close, which stops PopUpAdService. AdStatus change events named clicked,
 * closed and showed reach the listener only while the ad is ready.
 */
package com.torvito;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.Point;
import android.graphics.Typeface;
import android.net.Uri;
import android.util.Log;
import android.util.TypedValue;
import android.view.Display;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.torvito.info.AdUtils;
import com.torvito.info.DeviceInfo;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.net.HttpURLConnection;

class PopUpAdView extends FrameLayout implements Ad {

  private static final String TAG = "[TorviTo]" + PopUpAdView.class.getSimpleName();

  private final Context mContext;
  /**
   * Passed to AdRequest as its request code.
   */
  private static int REQUEST_CODE = 2;
  /**
   * Each URL template has one %s, filled with the space id; loadAd then appends device parameters
   * as extra query pairs.
   */
  private static String mTestUrl = "https://test.adserver.example/?act=get_ad&sid=%s&os=android";
  private static String mBaseUrl = "https://www.adserver.example/get_ad/?sid=%s&os=android";

  private final String mSpaceId;
  private boolean mTesting = false;
  /**
   * Set true only by the web view's onLoad, and cleared by loadAd and by a failed response;
   * listener events are dropped while it is false.
   */
  private boolean mReady = false;
  /**
   * The showed flag needs both mShow and mReady, so whichever of show() and onLoad runs second
   * reports it.
   */
  private boolean mShow = false;
  private AdListener mAdListener = null;

  private FrameLayout mWrapperView;
  private FrameLayout mShrinkView;
  private FrameLayout mShadowView;
  private ImageView mIconView;
  private TextView mInfo;
  private FrameLayout mExtendView;
  private FrameLayout mAdsWrapperView;
  private AdWebView mWebview;

  private AdStatus mAdStatus;
  private AdRequest mAdRequest;
  private AdResult mAdResult;

  /**
   * These three sizes are in dp until init converts them to px, so init must run exactly once or
   * they would be scaled twice.
   */
  private int mIconSize = 48;
  private int mMargin = 10;
  private int mShadowMargin = 3;
  private int mBackgroundColor;

  private boolean mIsExpanded = false;
  private int mShrinkHeight = 0;
  private int mShrinkWidth = 0;

  /**
   * A 200 response fills the tile and panel and shows the view; any other status clears readiness
   * and reports the status and message as an error. Any exception inside is swallowed.
   */
  private ResponseInterface responseHandler = new ResponseInterface() {
    @Override
    public void onResponse(AdResult result) {
      try {
        switch (result.status) {
          case HttpURLConnection.HTTP_OK:
            mAdResult = result;
            mIconView.setImageBitmap(mAdResult.getAppIcon());
            mWebview.setHtml(mAdResult.getAds());
            setVisibility(VISIBLE);
            // loadAd cleared mReady, so this only sets mShow; the showed flag turns true once the
            // web view's onLoad sets mReady.
            show();
            break;
          default:
            mReady = false;
            AdErrorCode code = new AdErrorCode(result.status, result.message);
            if (mAdListener != null)
              mAdListener.onFailedToReceiveAd(getAd(), code);
            break;
        }
      } catch (Exception e) {
      }
    }
  };

  private Ad getAd() {
    return this;
  }

  private void hide() {
    mShow = false;
    mAdStatus.setClosed(true);
  }

  /**
   * Toggles state: tapping the tile expands it, and tapping while expanded collapses it without
   * closing.
   */
  protected boolean onClick() {
    if (!mIsExpanded) {
      extendAds();
    } else {
      shrinkAds(false);
    }
    return true;
  }

  /**
   * Hooks for subclasses. The defaults do nothing, and onDrag returns false so touches still reach
   * click handling.
   */
  protected boolean onChange() {
    return false;
  }

  protected boolean onDrag(View v, MotionEvent ev) {
    return false;
  }

  protected void onExpand() {
  }

  private void init() {
    Log.d(TAG, "init with space id:" + mSpaceId);
    // Sizes must be converted before the tile size is derived. At density 2, the icon is 96 px and
    // the margin 20 px, so the tile is 96+40=136 px wide and 136+28=164 px tall.
    mShadowMargin = convertDpToPx(mShadowMargin);
    mIconSize = convertDpToPx(mIconSize);
    mMargin = convertDpToPx(mMargin);
    mShrinkWidth = mIconSize + mMargin * 2;
    mShrinkHeight = mShrinkWidth + convertDpToPx(14);

    mBackgroundColor = Color.parseColor("#232323");

    // Both builders read mBackgroundColor and the converted sizes, so they run after those are
    // set.
    initShrink();
    initExtend();

    mAdStatus = new AdStatus();
    // Forwards status changes to the listener, but only once the ad is ready and a listener is
    // set.
    mAdStatus.addPropertyChangeListener(new PropertyChangeListener() {
      @Override
      public void propertyChange(PropertyChangeEvent evt) {
        try {
          String property = evt.getPropertyName();
          if (!mReady) {
            return;
          } else if (mAdListener == null) {
            return;
          } else if (property.equals("clicked")) {
            if (mAdListener != null)
              mAdListener.onLeaveApplication(getAd());
          } else if (property.equals("closed")) {
            if (mAdListener != null)
              mAdListener.onDismissScreen(getAd());
          } else if (property.equals("showed")) {
            if (mAdListener != null)
              mAdListener.onPresentScreen(getAd());
          }
        } catch (Exception e) {
        }
      }
    });

    // Created last because responseHandler writes to mIconView and mWebview, which the two
    // builders create.
    mAdRequest = new AdRequest(mContext, responseHandler, REQUEST_CODE);
  }

  @SuppressLint("RtlHardcoded")
  private void initShrink() {
    // The wrapper is one shadow margin larger in each direction than the tile, so the offset
    // shadow fits inside it.
    LayoutParams lpWrapper = new LayoutParams(mShrinkWidth + mShadowMargin, mShrinkHeight
        + mShadowMargin);
    lpWrapper.gravity = Gravity.BOTTOM;
    mWrapperView = new FrameLayout(mContext);
    mWrapperView.setLayoutParams(lpWrapper);
    addView(mWrapperView);

    LayoutParams lpShadowShrink = new LayoutParams(mShrinkWidth, mShrinkHeight);
    lpShadowShrink.leftMargin += mShadowMargin;
    lpShadowShrink.topMargin += mShadowMargin;
    mShadowView = new FrameLayout(mContext);
    mShadowView.setBackgroundColor(mBackgroundColor);
    mShadowView.setAlpha(0.3f);
    mShadowView.setLayoutParams(lpShadowShrink);
    addView(mShadowView);

    LayoutParams lpShrink = new LayoutParams(mShrinkWidth, mShrinkHeight);
    // The tile sits in the wrapper's bottom-right corner, which leaves the shadow margin free at
    // its left and top.
    lpShrink.gravity = Gravity.BOTTOM | Gravity.RIGHT;
    lpShrink.bottomMargin += mShadowMargin;
    lpShrink.rightMargin += mShadowMargin;
    mShrinkView = new FrameLayout(mContext);
    mShrinkView.setBackgroundColor(mBackgroundColor);
    mShrinkView.setLayoutParams(lpShrink);
    mWrapperView.addView(mShrinkView);

    LayoutParams lpInfo = new LayoutParams(LayoutParams.WRAP_CONTENT,
        LayoutParams.WRAP_CONTENT);
    lpInfo.gravity = Gravity.CENTER_HORIZONTAL | Gravity.BOTTOM;
    lpInfo.bottomMargin += mMargin / 2;
    mInfo = new TextView(mContext);
    mInfo.setText(" try this!");
    mInfo.setTextColor(Color.WHITE);
    mInfo.setTypeface(null, Typeface.BOLD);
    mInfo.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 10);
    mInfo.setEnabled(false);
    mInfo.setLayoutParams(lpInfo);
    mShrinkView.addView(mInfo);

    LayoutParams lpIcon = new LayoutParams(mIconSize, mIconSize);
    lpIcon.gravity = Gravity.CENTER_HORIZONTAL | Gravity.TOP;
    lpIcon.topMargin += mMargin;
    lpIcon.leftMargin += mMargin;
    lpIcon.rightMargin += mMargin;
    mIconView = new ImageView(mContext);
    mIconView.setEnabled(false);
    mIconView.setLayoutParams(lpIcon);
    mShrinkView.addView(mIconView);

    // A tap anywhere on this view toggles the ad.
    setOnClickListener(new OnClickListener() {
      @Override
      public void onClick(View v) {
        PopUpAdView.this.onClick();
      }
    });
    enableListener(true);
    // Stays hidden until a 200 response makes it visible.
    setVisibility(INVISIBLE);
  }

  private void initExtend() {
    mExtendView = new FrameLayout(mContext);

    LayoutParams lpShadow = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
    // Shifts the shadow down and right of the panel. With a 20 px margin and a 6 px shadow, the
    // top and left margins are 26 and the bottom and right margins are 14.
    lpShadow.bottomMargin += mMargin - mShadowMargin;
    lpShadow.topMargin += mMargin + mShadowMargin;
    lpShadow.leftMargin += mMargin + mShadowMargin;
    lpShadow.rightMargin += mMargin - mShadowMargin;
    FrameLayout shadowView = new FrameLayout(mContext);
    shadowView.setBackgroundColor(mBackgroundColor);
    shadowView.setAlpha(0.3f);
    shadowView.setLayoutParams(lpShadow);

    LayoutParams lpWrapper = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
    lpWrapper.bottomMargin += mMargin;
    lpWrapper.topMargin += mMargin;
    lpWrapper.leftMargin += mMargin;
    lpWrapper.rightMargin += mMargin;
    mAdsWrapperView = new FrameLayout(mContext);
    mAdsWrapperView.setLayoutParams(lpWrapper);
    mAdsWrapperView.setBackgroundColor(mBackgroundColor);
    mWebview = new AdWebView(mContext);
    mWebview.setListener(new AdsHandleInterface() {

      @Override
      public boolean onClose() {
        // A close from inside the ad collapses the view and ends the service.
        shrinkAds(true);
        return true;
      }

      @Override
      public boolean onClick() {
        shrinkAds(true);
        Intent intent = new Intent(Intent.ACTION_VIEW);
        // NEW_TASK is needed because mContext may be a Service rather than an Activity.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.setData(Uri.parse(mAdResult.getTrackerLink()));
        mContext.startActivity(intent);
        mAdStatus.setClicked(true);
        return true;
      }

      @Override
      public void onLoad() {
        // Readiness comes from the page finishing loading, not from the HTTP response.
        mReady = true;
        mAdStatus.setShowed(mShow && mReady);
        if (mAdListener != null)
          mAdListener.onReceiveAd(getAd());
      }
    });
    LayoutParams lpWeb = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
    lpWeb.gravity = Gravity.CENTER;
    mWebview.setLayoutParams(lpWeb);
    mWebview.init();
    mWebview.enableTouch();
    mAdsWrapperView.addView(mWebview);

    mExtendView.addView(mAdsWrapperView);
    mExtendView.addView(shadowView);
    // The shadow was added after the panel, so the panel is brought above it.
    mAdsWrapperView.bringToFront();

    // A tap on the panel's surroundings goes through onClick, and since the view is expanded this
    // collapses it.
    mExtendView.setOnClickListener(new OnClickListener() {

      @Override
      public void onClick(View v) {
        PopUpAdView.this.onClick();
      }
    });
  }

  /**
   * The panel is never added to this view here; callers must attach it where it should appear.
   */
  protected FrameLayout getExtendedView() {
    return mExtendView;
  }

  public PopUpAdView(Context context, String id) {
    super(context);
    mContext = context;
    mSpaceId = id;
    init();
  }

  /**
   * With close, the ad is marked closed and the service stopped. Without it, the tile comes back
   * to the front and dragging is re-enabled.
   */
  public void shrinkAds(boolean close) {
    mIsExpanded = false;
    if (close) {
      hide();
      mContext.stopService(new Intent(mContext, PopUpAdService.class)
          .putExtra(PopUpAdService.EVENT_NAME, PopUpAdService.EVENT_DESTROY));
    } else {
      bringToFront();
      enableListener(true);
      onChange();
    }
  }

  /**
   * Removes the touch listener, so dragging is off while expanded, and marks the ad as clicked.
   */
  public void extendAds() {
    mIsExpanded = true;
    enableListener(false);
    onExpand();
    mAdStatus.setClicked(true);
    onChange();
  }

  /**
   * The point sits one full screen height above the origin.
   */
  protected Point getExpandLowestPoint() {
    Point screenSize = getScreenSize();
    return new Point(0, -screenSize.y);
  }

  // Snaps the point to the nearer side edge and keeps it vertically inside the screen.
  protected Point getEdgePoint(int initPointX, int initPointY) {
    int barHeight = 25;
    // Takes 25 dp off the height for the status bar.
    int screenHeight = getScreenSize().y - convertDpToPx(barHeight);
    int screenWidth = getScreenSize().x;

    Log.d(TAG, "screensize:" + screenWidth + "X" + screenHeight);

    int endX = 0;
    // On a 1080 px wide screen with a 136 px tile, the split is at 472. x=300 snaps to 20, while
    // x=800 snaps to 1080-136-20-6=918.
    if (initPointX < ((screenWidth - mShrinkWidth) / 2)) {
      endX = mMargin;
    } else {
      endX = screenWidth - mShrinkWidth - mMargin - mShadowMargin;
    }

    int endY = 0;
    // Values past either vertical limit are clamped inside it, and the lower limit also leaves
    // room for the shadow.
    if (initPointY < mMargin) {
      endY = mMargin;
    } else if (initPointY > screenHeight - mMargin - mShrinkHeight) {
      endY = screenHeight - mMargin - mShrinkHeight - mShadowMargin;
    } else {
      endY = initPointY;
    }
    return new Point(endX, endY);
  }

  @Override
  public boolean isReady() {
    return mReady;
  }

  @Override
  public void loadAd() {
    mReady = false;
    mAdStatus.reset();
    DeviceInfo info = AdUtils.getDeviceInfo();
    // When device info is missing, it is fetched first, and loadAd runs again from the onload
    // callback.
    if (AdUtils.isDeviceInfoReady()) {
      String url = null;
      if (mTesting)
        url = String.format(mTestUrl, mSpaceId);
      else
        url = String.format(mBaseUrl, mSpaceId);
      // Each device parameter is appended as "&" plus the entry, so entries are expected to be
      // already formatted key=value strings.
      String[] para = info.toArray("ad");
      for (int i = 0; i < para.length; i++) {
        url += "&" + para[i];
      }
      mAdRequest.execute(url);
    } else {
      AdUtils utils = new AdUtils() {
        @Override
        public void onload() {
          PopUpAdView.this.loadAd();
        }
      };
      utils.request(mContext);
    }
  }

  @Override
  public void setAdListener(AdListener adListener) {
    this.mAdListener = adListener;
  }

  @Override
  public void stopLoading() {
    // Stops both the ad request and any page loading in the web view.
    mAdRequest.abort();
    mWebview.stopLoading();
  }

  @Override
  public void show() {
    mShow = true;
    mAdStatus.setShowed(mShow && mReady);
  }

  @Override
  public void setTesting(boolean test) {
    mTesting = test;
  }

  public boolean isExpand() {
    return mIsExpanded;
  }

  /**
   * Truncates toward zero, so 3 dp at density 1.5 gives 4 px, not 5.
   */
  private int convertDpToPx(float dp) {
    return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp, getResources()
        .getDisplayMetrics());
  }

  private Point getScreenSize() {
    Display display = null;
    // When the context is neither an Activity nor a Service, the returned point stays (0,0).
    if (mContext instanceof Activity) {
      display = ((Activity) mContext).getWindowManager().getDefaultDisplay();
    } else if (mContext instanceof Service) {
      display = ((WindowManager) mContext.getSystemService(Context.WINDOW_SERVICE))
          .getDefaultDisplay();
    }

    Point point = new Point();
    if (display != null)
      display.getSize(point);
    return point;
  }

  /**
   * Sends touches to onDrag. Passing false removes the listener, so the view can no longer be
   * dragged.
   */
  private void enableListener(boolean enable) {
    if (enable) {
      setOnTouchListener(new OnTouchListener() {
        @Override
        public boolean onTouch(View v, MotionEvent ev) {
          return onDrag(v, ev);
        }
      });
    } else {
      setOnTouchListener(null);
    }
  }
}
