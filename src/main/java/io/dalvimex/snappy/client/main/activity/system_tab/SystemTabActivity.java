/*
 * Runs the app's main four-tab screen. A bottom navigation bar drives a ViewPager that holds the
 * home, search, rewards and account fragments, and fragment callbacks send search and filter
 * requests to the search tab. Intents that carry an external-link command are handled from both
 * onCreate and onNewIntent: they open a store, save a referral code, join a lineup or start a
 * password reset. While the activity exists, a local broadcast receiver turns order and lineup
 * update events into system notifications.
 */
package io.dalvimex.snappy.client.main.activity.system_tab;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.ActionBar;
import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.viewpager.widget.ViewPager;

import com.google.android.material.bottomnavigation.BottomNavigationView;

import io.dalvimex.snappy.R;
import io.dalvimex.snappy.client.main.SnappySingleton;
import io.dalvimex.snappy.client.main.activity.login.ResetPasswordActivity;
import io.dalvimex.snappy.client.main.activity.login.SpeedLoginActivity;
import io.dalvimex.snappy.client.main.activity.rewards.SystemRewardsFragment;
import io.dalvimex.snappy.client.main.activity.store_tab.StoreHomeActivity;
import io.dalvimex.snappy.client.model.ExternalLinkCommand;
import io.dalvimex.snappy.client.model.order.OrderREST;
import io.dalvimex.snappy.client.model.store.StoreGroup;
import io.dalvimex.snappy.util.AppConstants;
import io.dalvimex.snappy.util.PreferenceUtils;
import io.dalvimex.snappy.util.SnappyActivity;
import io.dalvimex.snappy.util.SnappyRESTClient;
import io.dalvimex.snappy.util.UIUtils;
import io.dalvimex.snappy.util.Utils;

import java.util.ArrayList;
import java.util.List;

public class SystemTabActivity extends SnappyActivity implements SystemBaseTabFragment.OnFragmentInteractionListener, SystemHomeFragment.OnFragmentInteractionListener {
	/**
	 * Extra key under which a launching or new intent carries an ExternalLinkCommand parcelable,
	 * read in handleExternalLink.
	 */
	public static String INTENT_EXTERNAL_LINK_COMMAND_KEY = "ExternalLink";

	private ViewPager viewPager;
	private BottomNavigationView navigationView;
	private SystemTabViewPagerAdapter fragmentPagerAdapter;
	/**
	 * Records whether mEventReceiver is registered with LocalBroadcastManager. It lets onCreate
	 * and onResume avoid registering twice, and lets onDestroy unregister only what was
	 * registered.
	 */
	private boolean isReceiverRegistered = false;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_system_tab);

		// setup actionbar
		androidx.appcompat.app.ActionBar actionBar = getSupportActionBar();
		if (actionBar != null) {
			// Only custom views are shown. The bar starts hidden and is shown again in
			// onFragmentSelected when the selected fragment supplies a view.
			actionBar.setDisplayOptions(ActionBar.DISPLAY_SHOW_CUSTOM);
			UIUtils.setActionBarStyles(this, actionBar);
			actionBar.hide();
		}

		if (!isReceiverRegistered) registerReceiver();

		navigationView = findViewById(R.id.system_tab_navigation);

		// set label
		if (Utils.isWhiteLabeledApp(this)) {
			Menu menu = navigationView.getMenu();
			// The size check guards the index, so a menu with fewer than two items is left as is.
			if (menu.size() >= 2) menu.getItem(1).setTitle(R.string.stores_nav_title);
		}

		navigationView.setOnNavigationItemSelectedListener(mOnNavigationItemSelectedListener);
		viewPager = findViewById(R.id.system_tab_view_pager);
		// With four pages, a limit of 4 keeps every page in range of whichever page is current, so
		// no fragment is torn down. onSearchQuery and onFilterQuery call the search fragment
		// directly and rely on this.
		viewPager.setOffscreenPageLimit(4); // ensure that all fragments are created at once.
		setupViewPager(viewPager);

		// Handles a link carried by the launch intent; links that arrive while the activity
		// already exists come through onNewIntent.
		handleExternalLink(getIntent());
	}

	@Override
	protected void onResume() {
		super.onResume();
		// The receiver stays registered until onDestroy, so this call only registers again if the
		// flag was cleared.
		if (!isReceiverRegistered) registerReceiver();
	}

	@Override
	public void onDestroy() {
		try {
			if (mEventReceiver != null && isReceiverRegistered) {
				LocalBroadcastManager.getInstance(this).unregisterReceiver(mEventReceiver);
				isReceiverRegistered = false;
			}
		} catch (Exception e) {
			Log.e("Main", "Error on destroy", e);
		}
		super.onDestroy();
	}

	/***
	 * Override onBackPressed to do nothing
	 */
	@Override
	public void onBackPressed() {
		// Back presses are swallowed, so the back button never leaves this screen.
		return;
	}

	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		handleExternalLink(intent);
	}

	/**
	 * Reads the ExternalLinkCommand extra and acts on its type. A null intent, a missing command,
	 * or a command without the fields its type needs does nothing.
	 */
	private void handleExternalLink(Intent intent) {
		if (intent != null) {
			ExternalLinkCommand cmd = intent.getParcelableExtra(INTENT_EXTERNAL_LINK_COMMAND_KEY);
			if (cmd != null) {
				switch (cmd.type) {
					case STORE:
						// STORE and DISH both open the store with -1, which proceedToStore reads
						// as "no table number".
						if (cmd.storeId != null) proceedToStore(cmd.storeId, -1);
						break;
					case SCAN:
						// SCAN passes the scanned table id, which proceedToStore applies only when
						// it is 0 or more.
						if (cmd.storeId != null) proceedToStore(cmd.storeId, cmd.tableId);
						break;
					case DISH:
						if (cmd.storeId != null) proceedToStore(cmd.storeId, -1);
						break;
					case REFER:
						if (cmd.promoCode != null) {
							// set referral code to be used on login
							PreferenceUtils.setReferCode(this, cmd.promoCode);
						}

						// popup referral welcome message
						StoreGroup storeGroup = SnappySingleton.getInstance().whiteLabelGroup;
						String message = null;
						// Without a white-label group, or when its shared message is empty, the
						// default referred_body string is used.
						if (storeGroup != null && !TextUtils.isEmpty(storeGroup.settings.rewardsSettings.sharedMessage)) {
							message = storeGroup.settings.rewardsSettings.sharedMessage;
						}
						if (message == null) message = getString(R.string.referred_body);
						Toast.makeText(this, message, Toast.LENGTH_LONG).show();
						// The toast and the login screen appear even when no promo code came with
						// the link.
						startActivity(new Intent(this, SpeedLoginActivity.class));
						break;
					case LINEUP:
						if (cmd.lineupCode != null && cmd.storeId != null) {
							// Always attempt to join lineup regardless of status.
							SnappyRESTClient.joinLineupAsGuest(this, cmd.lineupCode, cmd.storeId,
									success -> proceedToStore(cmd.storeId, -1),
									error -> UIUtils.showToastError(this, error, R.string.error_join_lineup));
						}
						// Both the lineup code and the store id are required. On success the user
						// goes on to the store; on failure an error toast appears and the user
						// stays here.
						break;
					case PASSWORD_RESET:
						if (cmd.loginHash != null) {
							// Check if user is previously logged in.
							if (SnappySingleton.getUser() != null) {
								Toast.makeText(this, R.string.error_password_reset_user_logged, Toast.LENGTH_SHORT).show();
								// This return leaves handleExternalLink entirely, not just the
								// switch.
								return;
							}

							// A valid hash yields a user, who is passed to ResetPasswordActivity
							// as the "user" extra. Any error is shown as an expired reset link.
							SnappyRESTClient.loginWithHash(this, cmd.loginHash, user -> {
								Intent intent1 = new Intent(this, ResetPasswordActivity.class);
								intent1.putExtra("user", user);
								startActivityForResult(intent1, AppConstants.INTENT_REQUEST_RESET_PASSWORD);
							}, error -> Toast.makeText(this, getString(R.string.password_reset_expired), Toast.LENGTH_SHORT).show());
						}
						break;
					default:
						break;
				}
			}
		}
	}

	/**
	 * These action strings must match both the ones broadcast by senders and the cases in
	 * mEventReceiver.
	 */
	private void registerReceiver() {
		IntentFilter filter = new IntentFilter();
		filter.addAction("Order_Update_Event");
		filter.addAction("LINEUP_Update_Event");
		LocalBroadcastManager.getInstance(this).registerReceiver(mEventReceiver, filter);
		isReceiverRegistered = true;
	}

	private BottomNavigationView.OnNavigationItemSelectedListener mOnNavigationItemSelectedListener
			= new BottomNavigationView.OnNavigationItemSelectedListener() {

		@Override
		public boolean onNavigationItemSelected(@NonNull MenuItem item) {
			// Item ids map to page indices 0 to 3 in the order setupViewPager adds fragments, so
			// reordering one means reordering the other. Returning true marks the item as
			// selected; an unknown id returns false and leaves the selection unchanged.
			switch (item.getItemId()) {
				case R.id.navigation_system_home:
					viewPager.setCurrentItem(0);
					return true;
				case R.id.navigation_system_search:
					viewPager.setCurrentItem(1);
					return true;
				case R.id.navigation_system_rewards:
					viewPager.setCurrentItem(2);
					return true;
				case R.id.navigation_system_account:
					viewPager.setCurrentItem(3);
					return true;
			}
			return false;
		}
	};

	private void setupViewPager(ViewPager viewPager) {
		fragmentPagerAdapter = new SystemTabActivity.SystemTabViewPagerAdapter(getSupportFragmentManager());
		// The order of these calls fixes the page indices: home 0, search 1, rewards 2, account 3.
		fragmentPagerAdapter.addFragment(SystemHomeFragment.newInstance());
		fragmentPagerAdapter.addFragment(SystemSearchFragment.newInstance());
		fragmentPagerAdapter.addFragment(SystemRewardsFragment.newInstance());
		fragmentPagerAdapter.addFragment(SystemAccountFragment.newInstance(false));
		viewPager.setAdapter(fragmentPagerAdapter);
		viewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {

			@Override
			public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
				// Not yet implemented.
			}

			@Override
			public void onPageSelected(int position) {
				// getItem returns the instance stored in the adapter's list, which instantiateItem
				// keeps pointing at the fragment actually attached.
				Fragment f = fragmentPagerAdapter.getItem(position);
				if (f instanceof SystemBaseTabFragment) {
					((SystemBaseTabFragment) f).onSelected();
				}
			}

			@Override
			public void onPageScrollStateChanged(int state) {
				// Not yet implemented.
			}
		});
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Refresh the current tab for this request code
		if (requestCode == 3) {
			Fragment fragment = fragmentPagerAdapter.getItem(viewPager.getCurrentItem());
			if (fragment instanceof SystemBaseTabFragment) {
				((SystemBaseTabFragment) fragment).onRefresh(true);
			}
		} else {
			super.onActivityResult(requestCode, resultCode, data);
		}
	}

	@Override
	public void onFragmentCreated(@NonNull SystemBaseTabFragment fragment) {
		// Not yet implemented.
	}

	@Override
	public void onFragmentSelected(@NonNull SystemBaseTabFragment fragment) {
		if (getSupportActionBar() != null) {
			// The custom action bar view fills the whole bar in both directions.
			androidx.appcompat.app.ActionBar.LayoutParams params = new androidx.appcompat.app.ActionBar.LayoutParams(
					ActionBar.LayoutParams.MATCH_PARENT, ActionBar.LayoutParams.MATCH_PARENT);
			View view = fragment.getActionBarView();
			if (view != null) {
				getSupportActionBar().show();
				getSupportActionBar().setCustomView(view, params);
			} else {
				getSupportActionBar().hide();
			}

			// Check if fragment's action bar included toolbar
			if (view != null && view.getParent() instanceof Toolbar) {
				// set toolbar insets
				Toolbar toolbar = (Toolbar) view.getParent();
				toolbar.setContentInsetsAbsolute(0, 0);
			}
		}
	}

	@Override
	public void onSearchQuery(@Nullable String query) {
		// Index 1 is the search fragment only because of the order in setupViewPager; the cast
		// fails if that order changes.
		SystemSearchFragment searchFragment = (SystemSearchFragment) fragmentPagerAdapter.getItem(1);
		searchFragment.setSearchFilterAndQuery(null, query);
		// Selecting the nav item fires the listener, which moves the pager to page 1, and
		// onPageSelected then calls the fragment's onSelected.
		navigationView.setSelectedItemId(R.id.navigation_system_search);
	}

	@Override
	public void onFilterQuery(@NonNull StoreSearchCriteria.StoreSearchFilter filter) {
		SystemSearchFragment searchFragment = (SystemSearchFragment) fragmentPagerAdapter.getItem(1);
		searchFragment.setSearchFilterAndQuery(filter, null);
		// Each filter pairs with a StoreHomeActivity pending action that is set on the search
		// fragment. Filter values not listed here get no action but still open the search tab.
		switch (filter) {
			case HAS_REWARDS:
				// explicitly switch to rewards page if this is a whitelabeled app
				if (Utils.isWhiteLabeledApp(this)) {
					navigationView.setSelectedItemId(R.id.navigation_system_rewards);
					// Returning skips the switch to the search tab, though the filter has already
					// been set on the search fragment above.
					return;
				}
				searchFragment.setForwardAction(StoreHomeActivity.PENDING_ACTION.OPEN_REWARDS);
				break;
			case HAS_DELIVERY:
				searchFragment.setForwardAction(StoreHomeActivity.PENDING_ACTION.SET_DELIVERY);
				break;
			case HAS_TAKEOUT:
				searchFragment.setForwardAction(StoreHomeActivity.PENDING_ACTION.SET_PICKUP);
				break;
			case HAS_LINEUP:
				searchFragment.setForwardAction(StoreHomeActivity.PENDING_ACTION.OPEN_LINEUP);
				break;
			case HAS_RESERVATION:
				searchFragment.setForwardAction(StoreHomeActivity.PENDING_ACTION.OPEN_RESERVATION);
				break;
		}
		navigationView.setSelectedItemId(R.id.navigation_system_search);
	}

	@Override
	public void onSwitchToRewards() {
		navigationView.setSelectedItemId(R.id.navigation_system_rewards);
	}

	private class SystemTabViewPagerAdapter extends FragmentPagerAdapter {
		private final List<Fragment> mFragmentList = new ArrayList<>();

		SystemTabViewPagerAdapter(FragmentManager manager) {
			super(manager);
		}

		@Override
		public Fragment getItem(int position) {
			// Returns the instance now in the list, which after recreation may be a restored
			// fragment rather than the one made in setupViewPager.
			return mFragmentList.get(position);
		}

		@Override
		public int getCount() {
			return mFragmentList.size();
		}

		void addFragment(Fragment fragment) {
			mFragmentList.add(fragment);
		}

		@NonNull
		@Override
		public Object instantiateItem(@NonNull ViewGroup container, int position) {
			Fragment fragment = (Fragment) super.instantiateItem(container, position);
			// After recreation, the FragmentManager can return a fragment it restored by tag
			// instead of asking for a new one. Storing that fragment here keeps getItem,
			// onSearchQuery and onActivityResult working on the fragment that is actually shown.
			mFragmentList.set(position, fragment);
			return fragment;
		}

	}

	/**
	 * Proceed to store and set manual table number
	 *
	 * @param storeId
	 * @param tableNumber
	 */
	private void proceedToStore(@NonNull String storeId, int tableNumber) {
		// Prevent user interaction
		showLoading();

		// load store and change context
		Utils.loadStoreAndMenusAndChangeContext(this, storeId, success -> {
			// Loading is hidden on both outcomes; when loading fails, the user stays on this
			// screen.
			hideLoading();
			if (success == Boolean.TRUE) {
				OrderREST order = SnappySingleton.getOrder();
				// The table number is applied only after the store has loaded and an order exists.
				// A tableNumber of -1 from STORE or DISH skips it.
				if (order != null && tableNumber >= 0) order.setTableNumberManually(tableNumber);

				// Proceed to store
				Intent i = new Intent(this, StoreHomeActivity.class);
				i.putExtra("storeId", storeId);
				startActivity(i);
				overridePendingTransition(R.anim.slide_in_from_right, R.anim.slide_out_to_left);
			}
		});
	}

	private void setUpdateChannel(NotificationManager notificationManager, Notification.Builder builder) {
		// Notification channels exist only on Android O and later; older versions rely on the
		// builder's priority.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
			// Both event types share this channel id, and creating a channel that already exists
			// reuses it.
			NotificationChannel channel = new NotificationChannel("snappy_updates", getString(R.string.app_name), NotificationManager.IMPORTANCE_HIGH);
			notificationManager.createNotificationChannel(channel);
			builder.setChannelId(channel.getId());
		}
	}

	private BroadcastReceiver mEventReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(final Context context, Intent intent) {
			String eventAPI = intent.getAction();
			// Broadcasts without an action are ignored.
			if (eventAPI == null) return;

			switch (eventAPI) {
				case "LINEUP_Update_Event": {
					// build up message notification
					Bundle extraData = intent.getBundleExtra("data");
					// The same message fills both the expanded big-text style and the collapsed
					// content text.
					String message = extraData.getString("message");

					NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
					Uri defaultSoundUri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);

					Notification.Builder mBuilder = new Notification.Builder(getApplicationContext())
							.setSmallIcon(R.drawable.app_icon)
							.setPriority(Notification.PRIORITY_MAX)
							.setWhen(java.lang.System.currentTimeMillis())
							.setContentTitle(getString(R.string.app_name))
							.setStyle(new Notification.BigTextStyle().bigText(message))
							.setContentText(message)
							.setPriority(Notification.PRIORITY_HIGH)
							.setSound(defaultSoundUri);
					// Tapping the notification reopens SystemTabActivity. Android 12 and later
					// require FLAG_IMMUTABLE or FLAG_MUTABLE on a PendingIntent.
					mBuilder.setContentIntent(PendingIntent.getActivity(SystemTabActivity.this, 0, new Intent(SystemTabActivity.this, SystemTabActivity.class), PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE));
					setUpdateChannel(notificationManager, mBuilder);
					// Because the id is fixed, each new lineup update replaces the previous lineup
					// notification instead of adding another.
					notificationManager.notify(6, mBuilder.build());
				}
				break;

				case "Order_Update_Event": {
					// build up message notification
					Bundle extraData = intent.getBundleExtra("data");
					String category = extraData.getString("category");

					String message;
					// Only the category "ORDER_ACCEPT" gives the accept message; a null or any
					// other category gives the reject message.
					if (category == null) {
						message = getString(R.string.order_reject_message);
					} else if (category.equals("ORDER_ACCEPT")) {
						message = getString(R.string.order_accept_message);
					} else {
						message = getString(R.string.order_reject_message);
					}

					NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
					Uri defaultSoundUri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);

					Notification.Builder mBuilder = new Notification.Builder(getApplicationContext())
							.setSmallIcon(R.drawable.app_icon)
							.setPriority(Notification.PRIORITY_MAX)
							.setWhen(java.lang.System.currentTimeMillis())
							.setContentTitle(getString(R.string.app_name))
							.setContentText(message)
							.setPriority(Notification.PRIORITY_HIGH)
							.setSound(defaultSoundUri);
					mBuilder.setContentIntent(PendingIntent.getActivity(SystemTabActivity.this, 0, new Intent(SystemTabActivity.this, SystemTabActivity.class), PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE));
					setUpdateChannel(notificationManager, mBuilder);
					// This id differs from the lineup id, so an order notification and a lineup
					// notification can show at the same time, each replacing only its own kind.
					notificationManager.notify(7, mBuilder.build());
				}
				break;
			}
		}
	};
}
