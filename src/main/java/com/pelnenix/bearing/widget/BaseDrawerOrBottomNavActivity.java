/*
 * Gives activities a phone navigation drawer, an optional bottom tab bar, and badges that show
 * counts on both. In onStart it registers a local broadcast receiver, a content observer on three
 * event URIs and a Notification state observer. Each of these triggers updateBadgeCount and
 * updateBottomTabBadgeView(R.id.nav_me). Both count on a thread pool and apply the result on the
 * main thread. onStop undoes the registrations. The chosen bottom tab is kept in a static field,
 * so a tap in one activity decides which tab the next created activity highlights. A runnable set
 * through setDrawerClosedAction runs once, the next time the drawer settles.
 */
package com.pelnenix.bearing.widget;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Configuration;
import android.database.ContentObserver;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.IdRes;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.ActionBarDrawerToggle;
import androidx.appcompat.widget.AppCompatImageButton;
import androidx.core.view.MenuItemCompat;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.pelnenix.bearing.R;
import com.pelnenix.bearing.client.ApplicationDelegate;
import com.pelnenix.bearing.client.eventguide.controller.EventGuideController;
import com.pelnenix.bearing.client.eventguide.helper.ActiveEventHelper;
import com.pelnenix.bearing.client.model.Event;
import com.pelnenix.bearing.client.model.Notification;
import com.pelnenix.bearing.client.model.OpenedEvent;
import com.pelnenix.bearing.client.navigation.DrawerNavigationHelper;
import com.pelnenix.bearing.client.navigation.access.IntentBuilder;
import com.pelnenix.bearing.client.util.AccessibilityUtility;
import com.pelnenix.bearing.client.util.BadgeCounter;
import com.pelnenix.bearing.client.util.db.CCContentObserver;
import com.pelnenix.bearing.client.util.db.EventContentProvider;
import com.pelnenix.util.AndroidUtility;
import com.pelnenix.util.CCLogger;
import com.pelnenix.view.StyledBottomNavigationView;
import com.pelnenix.view.util.MenuStyleHelper;
import com.google.android.material.bottomnavigation.BottomNavigationItemView;
import com.newrelic.agent.android.instrumentation.AsyncTaskInstrumentation;
import com.newrelic.agent.android.instrumentation.Instrumented;
import com.readystatesoftware.viewbadger.BadgeView;

import java.util.Observable;
import java.util.Observer;

/**
 * Subclasses supply onDrawerOpen and onDrawerClose. The interfaces are met by getContentObserver
 * and getContext, by update for Notification changes, and by setDrawerClosedAction.
 */
@Instrumented
public abstract class BaseDrawerOrBottomNavActivity extends BaseToolbarActivity implements
        CCContentObserver.ContentObserverWrapper, Observer, DrawerNavigationHelper.NavigationDrawerActions {
    private static final String TAG = BaseDrawerOrBottomNavActivity.class.getSimpleName();
    /**
     * Static, so it is shared by every instance of every subclass in the process. A bottom tab tap
     * writes it, and the next activity's onCreate copies it into currentBottomTabId.
     */
    private static int selectedBottomTabId = R.id.nav_guide;

    protected DrawerLayout drawerLayout;
    protected ActionBarDrawerToggle drawerToggle;
    protected View drawer;
    protected StyledBottomNavigationView bottomNavigationView;
    private BroadcastReceiver receiver;
    private ContentObserver observer;
    BadgeActionView badgeView;
    private CCContentObserver contentObserver;
    BadgeView bottomTabBadgeView;
    /**
     * Per-instance tab to highlight. It is copied from the shared field in onCreate and forced to
     * nav_guide for EventGuideController in setBottomNavigationState.
     */
    private int currentBottomTabId = R.id.nav_guide;
    private boolean searchExpanded; //need to know when the search is expanded to hide the badge
    // Runnable that has an action that should be executed next time the drawer closes
    protected Runnable drawerClosedAction;

    /**
     * Called from the toggle's onDrawerOpened after the keyboard is dismissed. It only fires when
     * a toggle exists, which is not the case on tablets.
     */
    protected abstract void onDrawerOpen();

    /**
     * Called from the toggle's onDrawerClosed. Like onDrawerOpen, it is never reached without a
     * toggle.
     */
    protected abstract void onDrawerClose();

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The drawer views must be found before initDrawerToggle, which needs drawerLayout.
        // showDrawerButton in turn needs the toggle that initDrawerToggle creates, so these three
        // calls cannot be reordered.
        drawerLayout = (DrawerLayout) findViewById(R.id.drawer_layout);
        drawer = findViewById(R.id.navigation_drawer);
        initDrawerToggle();
        showDrawerButton();
        initBottomNavigation();

        //Bottom Navigation
        if (Event.getSelectedEvent() == null) {
            // With no selected event, the shared selection is reset so the copy below highlights
            // the guide tab.
            selectedBottomTabId = R.id.nav_guide;
        }
        currentBottomTabId = selectedBottomTabId;
    }

    @Override
    protected void onDestroy() {
        // The toggle was only added as a listener in initDrawerToggle, and only when drawerLayout
        // was found.
        if (drawerLayout != null) {
            drawerLayout.removeDrawerListener(drawerToggle);
        }
        super.onDestroy();
    }

    protected void initBottomNavigation() {
        bottomNavigationView = (StyledBottomNavigationView) findViewById(R.id.bottom_navigation);
        // Layouts without a bottom bar leave the field null, which is why every later use checks
        // it.
        if (bottomNavigationView == null) {
            return;
        }
        // The bar is hidden and gets no listener when the subclass says it has no bottom
        // navigation.
        if (!hasBottomNavigationView()) {
            bottomNavigationView.setVisibility(View.GONE);
            return;
        }
        // The id is stored in the shared static before launching, so the launched activity's
        // onCreate highlights the tapped tab. An unknown item leaves url empty, so nothing
        // launches, but its id is still stored. Returning true marks the item selected.
        bottomNavigationView.setOnNavigationItemSelectedListener(item -> {
            selectedBottomTabId = item.getItemId();
            String url = "";
            switch (item.getItemId()) {
                case R.id.nav_guide:
                    //go to the event dashboard forced to the tab on bottom
                    url = "nx://guide";
                    break;
                case R.id.nav_schedule:
                    url = "nx://activities";
                    break;
                case R.id.nav_me:
                    url = "nx://me";
                    break;
                case R.id.nav_more:
                    url = "nx://more";
                    break;
                default:
                    break;
            }

            if (!TextUtils.isEmpty(url)) {
                startActivity(new IntentBuilder().buildBaseActivityIntentFromNxUrl(getApplicationContext(), url));
            }
            return true;
        });

    }

    /**
     * Resets every tab's spoken description to the zero-new-items form; it is called on each
     * resume.
     */
    protected void setupAccessibility() {
        setBottomTabAccessibility(R.id.nav_guide, 0);
        setBottomTabAccessibility(R.id.nav_schedule, 0);
        setBottomTabAccessibility(R.id.nav_me, 0);
        setBottomTabAccessibility(R.id.nav_more, 0);
    }

    /**
     * Builds the spoken description for one tab. For nav_schedule with 3 new items it joins the
     * schedule title, the plural phrase for 3, the tab phrase and the "of" phrase formatted with
     * position 2 and the current menu size. Positions are fixed by id, while the size comes from
     * the live menu.
     */
    protected void setBottomTabAccessibility(@IdRes final int menuItemId, final int numNewItems) {
        View view = this.findViewById(menuItemId);
        if (view != null) {
            int navButtonTitleResId = 0;
            int position = 0;
            switch (menuItemId) {
                case R.id.nav_guide:
                    navButtonTitleResId = R.string.bottom_nav_tab_title_guide;
                    position = 1;
                    break;
                case R.id.nav_schedule:
                    navButtonTitleResId = R.string.bottom_nav_tab_title_schedule;
                    position = 2;
                    break;
                case R.id.nav_me:
                    navButtonTitleResId = R.string.bottom_nav_tab_title_me;
                    position = 3;
                    break;
                case R.id.nav_more:
                    navButtonTitleResId = R.string.bottom_nav_tab_title_more;
                    position = 4;
                    break;
            }
            StringBuilder stringBuilder = new StringBuilder();
            stringBuilder.append(getString(navButtonTitleResId)).append(" ");
            // A count of zero or less leaves out the new-items phrase entirely.
            if (numNewItems > 0) {
                stringBuilder.append(
                        getResources().getQuantityString(R.plurals.description_bottom_nav_new_item,
                                numNewItems, numNewItems))
                             .append(" ");
            }
            stringBuilder
                    .append(getString(R.string.description_bottom_nav_tab))
                    .append(" ")
                    .append(getString(R.string.description_bottom_nav_of, position,
                            bottomNavigationView.getMenu().size()));
            view.setContentDescription(stringBuilder.toString());
        }
    }

    //to be overridden by subclasses to set their bottom nav state
    public boolean hasBottomNavigationView() {
        return Event.isNAXEventSelected();
    }

    public void showBottomNavigationView(boolean show) {
        if (bottomNavigationView != null) {
            if (show) {
                bottomNavigationView.setVisibility(View.VISIBLE);
            }
            else {
                bottomNavigationView.setVisibility(View.GONE);
            }
        }
    }

    public void setBottomNavigationState() {
        // An EventGuideController always highlights the guide tab, whatever tab was stored
        // earlier.
        if (this instanceof EventGuideController) {
            currentBottomTabId = R.id.nav_guide;
        }


        // The highlighted tab is written back to the shared static, so activities created
        // afterwards inherit it.
        selectedBottomTabId = currentBottomTabId;
        if (bottomNavigationView != null && hasBottomNavigationView()) {
            bottomNavigationView.refreshThemeValues();
            MenuItem menuItem = bottomNavigationView.getMenu().findItem(currentBottomTabId);
            // A tab removed through hideBottomNavigationItem is not found and is simply skipped.
            if (menuItem != null) {
                menuItem.setChecked(true);
            }
        }

    }

    public void hideBottomNavigationItem(@IdRes int itemId) {
        if (null != bottomNavigationView) {
            Menu menu = bottomNavigationView.getMenu();
            // Removing an item also lowers the menu size used as the total in the spoken "of"
            // phrase.
            menu.removeItem(itemId);
        }
    }

    public void updateBottomTabBadgeView(@IdRes final int itemId) {
        if (null == bottomNavigationView) {
            return;
        }
        // The count is read on the thread pool. Only nav_me has a real source, vendor invites;
        // every other id yields 0.
        AsyncTaskInstrumentation.executeOnExecutor(new AsyncTask<Void, Void, Integer>() {

            @Override
            protected Integer doInBackground(Void... voids) {
                switch (itemId) {

                    case R.id.nav_me:
                        return BadgeCounter.vendorInvitesCount();

                    case R.id.nav_schedule:
                    case R.id.nav_guide:
                        return 0;
                    default:
                        return 0;
                }
            }

            @Override
            protected void onPostExecute(Integer count) {
                // Runs on the main thread, so the bar and the tab view are checked again before
                // use.
                if (null == bottomNavigationView) {
                    return;
                }
                BottomNavigationItemView item = (BottomNavigationItemView) bottomNavigationView.findViewById(itemId);
                if (item == null) {
                    return;
                }
                // The first run creates the badge, then every run sets or hides its count.
                if (null == bottomTabBadgeView) {
                    // The badge is attached to the tab view found on the first call. Later calls
                    // reuse that same badge whatever itemId they pass. The last argument is true
                    // when the layout direction is right-to-left.
                    bottomTabBadgeView = new BadgeView(BaseDrawerOrBottomNavActivity.this, item,
                            BaseDrawerOrBottomNavActivity.this.getResources().getDimension(
                                    R.dimen.badge_count_dimen_size_large),
                            BaseDrawerOrBottomNavActivity.this.getResources().getDimension(
                                    R.dimen.badge_count_dimen_max_size_large),
                            getResources()
                                    .getColor(R.color.badge_count_bkg),
                            BaseDrawerOrBottomNavActivity.this.getResources().getConfiguration().getLayoutDirection() == View.LAYOUT_DIRECTION_RTL);
                }
                // Zero hides the badge. Otherwise the count is shown, and searchExpanded is passed
                // so the badge can stay hidden while search is open.
                if (0 == count) {
                    bottomTabBadgeView.setVisibility(View.GONE);
                } else {
                    bottomTabBadgeView.setText(count.toString());

                    bottomTabBadgeView.setContentDescription(
                            getResources().getQuantityString(R.plurals.description_notification_badge, count, count));
                    bottomTabBadgeView.show(BaseDrawerOrBottomNavActivity.this.searchExpanded);
                }
                // The spoken description carries the count too.
                setBottomTabAccessibility(itemId, count);
            }
        }, AsyncTask.THREAD_POOL_EXECUTOR);

    }

    protected void initDrawerToggle() {
        // The toggle exists only on phones whose layout has a drawer. On tablets drawerToggle
        // stays null, and every method that depends on it does nothing.
        if (!isTablet() && null != drawerLayout) {

            drawerLayout.setScrimColor(0xb3000000);

            drawerToggle = new ActionBarDrawerToggle(this, drawerLayout, toolbar,
                    R.string.drawer_open, R.string.drawer_close) {
                @Override
                public void onDrawerOpened(View drawerView) {
                    super.onDrawerOpened(drawerView);
                    AndroidUtility.dismissKeyboard(BaseDrawerOrBottomNavActivity.this);
                    BaseDrawerOrBottomNavActivity.this.onDrawerOpen();
                }

                @Override
                public void onDrawerClosed(View drawerView) {
                    super.onDrawerClosed(drawerView);
                    onDrawerClose();
                }

                @Override
                public void onDrawerStateChanged(int newState) {
                    super.onDrawerStateChanged(newState);
                    // The pending action runs on the next transition to STATE_IDLE and is then
                    // cleared.
                    if (newState == DrawerLayout.STATE_IDLE) {
                        performDrawerClosedAction();
                    }
                }
            };

            // When the indicator is disabled and an up or cancel icon shows, a toolbar navigation
            // click goes to onBackPressed, which closes an open drawer first.
            drawerToggle.setToolbarNavigationClickListener(v -> onBackPressed());

            drawerLayout.addDrawerListener(drawerToggle);
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // The badge action view is only created for layouts with a drawer. The hidden state is
        // read from the old badgeView before it is replaced, so a hide done for search mode
        // survives menu recreation.
        if (null != drawerLayout) {
            // save the hidden state when re-creating this menu to retain the search mode UI
            boolean hidden = badgeView != null && badgeView.isHidden();

            if (isBadgeable()) {
                getMenuInflater().inflate(R.menu.action_badge, menu);
                MenuItem menuItem = menu.findItem(R.id.action_badge);
                badgeView = new BadgeActionView(getContext(), menuItem);
                MenuItemCompat.setActionView(menuItem, badgeView);
                if (hidden) {
                    badgeView.hide();
                }
            }
        }

        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        super.onPrepareOptionsMenu(menu);
        // Each menu preparation starts an asynchronous refresh of the notification count.
        updateBadgeCount();
        return true;
    }

    @Override
    protected void onExpandSearchView(MenuItem searchMenuItem) {
        super.onExpandSearchView(searchMenuItem);
        // This flag is read by BadgeActionView.show and passed to the bottom tab badge.
        searchExpanded = true;
        if (badgeView != null) {
            badgeView.hide();
        }
    }

    @Override
    protected void onCollapseSearchView(MenuItem searchMenuItem) {
        super.onCollapseSearchView(searchMenuItem);
        searchExpanded = false;
        if (badgeView != null) {
            // show() still requires the drawer indicator, a positive count and search collapsed,
            // so calling it does not force the badge on.
            badgeView.show();
        }
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        // Sync the toggle state after onRestoreInstanceState has occurred
        if (null != drawerToggle) {
            // Syncing after super.onPostCreate makes the indicator match whether a restored drawer
            // is open.
            drawerToggle.syncState();
        }
        // Runs after the toolbar has been set up, so its navigation button can be found.
        setNavButtonId();
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        if (null != drawerToggle) {
            // Pass any configuration change to the drawer toggle
            drawerToggle.onConfigurationChanged(newConfig);
        }
    }


    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (null != drawerToggle) {
            // The toggle consumes home clicks to open or close the drawer; other items fall
            // through.
            if (drawerToggle.onOptionsItemSelected(item)) {
                return true;
            }
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onBackPressed() {
        if (isDrawerOpen()) {
            closeDrawer();
        } else {
            super.onBackPressed();
        }
    }

    private void setNavButtonId() {
        // Assumes the toolbar's second child is the navigation button. It is given the stable id
        // home_button only if it is an AppCompatImageButton.
        View child = super.toolbar.getChildAt(1);
        if (child instanceof AppCompatImageButton) {
            AppCompatImageButton btn = (AppCompatImageButton) child;
            btn.setId(R.id.home_button);
        }
    }

    public boolean isDrawerOpen() {
        // False when the layout has no drawer.
        return drawerLayout != null && drawerLayout.isDrawerOpen(drawer);
    }

    public boolean isTablet() {
        return ApplicationDelegate.isTablet();
    }

    /**
     * Utility function for adding or replacing a Fragment in the controller's UI.
     *
     * @param fragment The Fragment to add
     * @param tag      The string tag to associate with added Fragment
     */
    protected void exchangeFragmentByTag(Fragment fragment, String tag, int fragmentId) {
        // A null fragment or tag does nothing.
        if (fragment == null || tag == null) {
            return;
        }

        // If the same instance is already registered under the tag, no transaction is made.
        if (fragment == getSupportFragmentManager().findFragmentByTag(tag)) {
            return;
        }

        FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
        ft.setCustomAnimations(R.anim.fade_in, R.anim.fade_out);
        // An existing fragment under the tag is replaced; otherwise the new one is added.
        // executePendingTransactions then runs the commit at once, so callers can look the
        // fragment up right after.
        if (getSupportFragmentManager().findFragmentByTag(tag) != null) {
            ft.replace(fragmentId, fragment, tag);
        } else {
            ft.add(fragmentId, fragment, tag);
        }
        ft.commit();
        getSupportFragmentManager().executePendingTransactions();
    }

    public void openDrawer() {
        if (null != drawerLayout) {
            drawerLayout.openDrawer(drawer);
        }
    }

    public void closeDrawer() {
        if (null != drawerLayout) {
            drawerLayout.closeDrawer(drawer);
        }
    }

    public void showDrawerButton() {
        // Does nothing without an action bar and a toggle. It also re-shows the badge that
        // showUpButton hid, subject to the checks in show().
        if (getSupportActionBar() != null && drawerToggle != null) {
            getSupportActionBar().setHomeButtonEnabled(true);
            getSupportActionBar().setDisplayHomeAsUpEnabled(false);
            drawerToggle.setDrawerIndicatorEnabled(true);
            MenuStyleHelper.tintDrawerUpButton(toolbar, getActionBarTitleColor());
            if (badgeView != null) {
                badgeView.show();
            }
        }
    }

    @Override
    public void showUpButton() {
        // Turning the indicator off makes isDrawerEnabled false, which on its own keeps
        // BadgeActionView.show from showing the badge.
        if (drawerToggle != null) {
            drawerToggle.setDrawerIndicatorEnabled(false);
        }
        super.showUpButton();
        if (badgeView != null) {
            badgeView.hide();
        }
    }

    public boolean isDrawerEnabled() {
        // Read by BadgeActionView.show; it is false on tablets, where no toggle exists.
        return (drawerToggle != null && drawerToggle.isDrawerIndicatorEnabled());
    }

    @Override
    public void showCancelButton() {
        if (drawerToggle != null) {
            drawerToggle.setDrawerIndicatorEnabled(false);
        }
        super.showCancelButton();
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Three registrations are made here and undone in onStop.
        initBroadcastReceiver();
        registerContentObserver();
        Notification.registerStateChangeObserver(this);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Forces a notification to observers, including this one just registered in onStart, so
        // update() refreshes both badges on each resume.
        Notification.forceNotifyObservers();
        setBottomNavigationState();
        setupAccessibility();

        if (null != bottomNavigationView) {
            // Use fixed-size text appearances when the font scale or display density is raised
            if ((getResources().getConfiguration().fontScale > 1.2) || (DisplayMetrics.DENSITY_DEVICE_STABLE < getResources().getConfiguration().densityDpi)) {
                bottomNavigationView.setItemTextAppearanceActive(R.style.typography_medium_small_text_no_scale);
                bottomNavigationView.setItemTextAppearanceInactive(R.style.typography_small_text_no_scale);
            }
        }


    }

    @Override
    protected void onStop() {
        super.onStop();
        // The receiver is created once and kept across stop and start. It is registered on every
        // onStart and unregistered here.
        if (null != receiver) {
            LocalBroadcastManager.getInstance(ApplicationDelegate.getContext()).unregisterReceiver(receiver);
        }
        unregisterContentObserver();
        Notification.unregisterStateChangeObserver(this);
    }

    @Override
    public void update(Observable observable, Object o) {
        // Notification state changes refresh the same two badges as the broadcasts and content
        // changes.
        updateBadgeCount();
        updateBottomTabBadgeView(R.id.nav_me);
    }

    private void initBroadcastReceiver() {
        if (receiver == null) {
            receiver = new BroadcastReceiver() {
                @Override
                public void onReceive(Context context, Intent intent) {
                    String action = intent.getAction();

                    // Only these two actions refresh the badges; the filter below registers the
                    // same two.
                    if ("com.pelnenix.userUpdated".equals(action)
                            || "com.pelnenix.unreadMessages".equals(action)) {
                        updateBadgeCount();
                        updateBottomTabBadgeView(R.id.nav_me);
                    }
                }
            };
        }

        IntentFilter intentFilter = new IntentFilter();

        intentFilter.addAction("com.pelnenix.userUpdated");
        intentFilter.addAction("com.pelnenix.unreadMessages");
        LocalBroadcastManager.getInstance(ApplicationDelegate.getContext()).registerReceiver
                (receiver, intentFilter);
    }

    private void registerContentObserver() {
        // Without an active event no observer is created. unregisterContentObserver copes with the
        // null fields left behind.
        final Event event = ActiveEventHelper.getActiveEvent(getContext());
        if (event == null) {
            CCLogger.warn(TAG, "registerContentObserver", "Unable to register content observer for null event.");
            return;
        }

        // new Handler() binds to the looper of the calling thread, so onChange is delivered there.
        observer = new ContentObserver(new Handler()) {
            @Override
            public void onChange(boolean selfChange, Uri uri) {
                final Event currentEvent = ActiveEventHelper.getActiveEvent(getContext());
                // Incoming URIs are compared with ones rebuilt from the event that is active now,
                // so changes under another event do not refresh the badges.
                if (uri == null || currentEvent == null) {
                    CCLogger.warn(TAG, "registerContentObserver:onChange", "Unable to handle change to content: uri = " + uri + ", event = " + currentEvent);
                } else if (uri.equals(EventContentProvider.buildEntityUri(currentEvent, "contacts").build())
                        || uri.equals(EventContentProvider.buildEntityUri(currentEvent, "schedule-item-invitees").build())
                        || uri.equals(EventContentProvider.buildListUri(currentEvent, "invitations").build())) {
                    updateBadgeCount();
                    updateBottomTabBadgeView(R.id.nav_me);
                }
            }
        };

        // The same three URIs checked in onChange are registered below.
        contentObserver = new CCContentObserver(this);

        Uri contactsUri = EventContentProvider.buildEntityUri(event, "contacts").build();
        contentObserver.registerSelf(contactsUri, false);

        Uri scheduleInviteesUri = EventContentProvider.buildEntityUri(event, "schedule-item-invitees").build();
        contentObserver.registerSelf(scheduleInviteesUri, false);

        Uri invitationsUri = EventContentProvider.buildListUri(event, "invitations").build();
        contentObserver.registerSelf(invitationsUri, false);
    }

    private void unregisterContentObserver() {
        // Both the wrapper and the raw observer are dropped, so each onStart builds fresh ones.
        if (contentObserver != null) {
            contentObserver.unregisterSelf();
            contentObserver = null;
        }

        observer = null;
    }

    protected boolean isBadgeable() {
        // Badges are shown only on phones, and only when the opened event has badges enabled.
        return (!isTablet() && new OpenedEvent().isBadgesEnabled());
    }

    private void updateBadgeCount() {

        // badgeView is null until onCreateOptionsMenu creates it, so no refresh is done before
        // then.
        if (isBadgeable() && badgeView != null) {
            AsyncTaskInstrumentation.executeOnExecutor(new AsyncTask<Void, Void, Integer>() {
                @Override
                protected Integer doInBackground(Void... params) {
                    return BadgeCounter.notificationCount();
                }

                @Override
                protected void onPostExecute(Integer count) {
                    // Checked again on the main thread because the menu may have been rebuilt
                    // while counting.
                    if (badgeView != null) {
                        badgeView.setCount(count);
                    }
                }
            }, AsyncTask.THREAD_POOL_EXECUTOR);
        }
    }

    @Override
    @Nullable
    public ContentObserver getContentObserver() {
        return observer;
    }

    @Override
    public void setDrawerClosedAction(final Runnable drawerClosedAction) {
        this.drawerClosedAction = drawerClosedAction;
    }

    /**
     * The action runs at most once per setDrawerClosedAction call because it is cleared after
     * running.
     */
    private void performDrawerClosedAction() {
        if (drawerClosedAction != null) {
            drawerClosedAction.run();
            drawerClosedAction = null;
        }
    }

    @Override
    @Nullable
    public Context getContext() {
        // The activity itself is returned as the context for the content observer wrapper.
        return this;
    }

    /**
     * A class that acts both as the actionView for the drawer menu item (overriding the hamburger icon)
     * and handles the logic and interaction for the badge TextView that is displayed when there are new
     * notifications.
     */
    public class BadgeActionView extends LinearLayout {
        private TextView badgeTextView;
        /**
         * The last value passed to setCount; show() needs it to be above zero.
         */
        private int count;
        private MenuItem menuItem;

        /**
         * init runs before menuItem is assigned; init itself does not touch menuItem.
         */
        public BadgeActionView(Context context, @NonNull MenuItem menuItem) {
            super(context);
            init(context);
            this.menuItem = menuItem;
        }


        public boolean isHidden() {
            // Counts as hidden whenever the badge text is not VISIBLE, including its initial GONE
            // state.
            return badgeTextView.getVisibility() != View.VISIBLE;
        }

        private void init(Context context) {
            badgeTextView = new TextView(context);
            badgeTextView.setVisibility(GONE);
            badgeTextView.setBackground(getResources().getDrawable(R.drawable.bkg_badge_count_oval));
            badgeTextView.setTextColor(getResources().getColor(R.color.badge_count_text));
            badgeTextView.setLayoutParams(new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT,
                    LayoutParams.WRAP_CONTENT));

            //Set click listener act like open drawer
            this.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    // A click on the view opens the drawer, standing in for the hamburger icon it
                    // replaces.
                    if (!isDrawerOpen()) {
                        openDrawer();
                    }
                }
            });

            addView(badgeTextView);

            // Lay out the view like a menu options item.
            LinearLayout.LayoutParams viewParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT);

            // The horizontal padding is 10dp converted to pixels, for example 20px at a display
            // density of 2.0.
            int padding = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 10, getResources().getDisplayMetrics());
            BadgeActionView.this.setPadding(padding, 0, padding, 0);
            BadgeActionView.this.setLayoutParams(viewParams);
        }

        public void setCount(int count) {
            this.count = count;

            if (count > 0) {
                // The shown text comes from BadgeCounter.getCountString, while the spoken
                // description uses the raw count.
                badgeTextView.setText(BadgeCounter.getCountString(count));

                //Make sure that the badge view actually gets read
                badgeTextView.setContentDescription(getResources().getQuantityString(R.plurals.description_notification_badge, count, count));
                AccessibilityUtility.setDoubleTapContent(badgeView, badgeTextView.getResources().getString(R.string.description_accessibility_view,
                        badgeTextView.getResources().getString(R.string.description_accessibility_menu)));
                // Even with a positive count, show() can still leave the badge hidden while search
                // is open or the indicator is off.
                show();
            } else {
                hide();
            }
        }

        public void hide() {
            badgeTextView.setVisibility(GONE);
            // Hiding also hides the menu item, which takes the whole action view off the toolbar.
            menuItem.setVisible(false);
        }

        public void show() {
            // All three conditions must hold; otherwise the current visibility is left unchanged.
            if (isDrawerEnabled() && count > 0 && (!searchExpanded)) {
                badgeTextView.setVisibility(VISIBLE);
                menuItem.setVisible(true);
            }
        }

    }

}
