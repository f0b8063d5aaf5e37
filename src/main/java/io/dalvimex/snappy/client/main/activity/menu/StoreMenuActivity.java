/*
 * Shows one store's menu and lets the user build an order from it. onCreate reads the store and
 * menu ids from the intent, loads the store through SnappySingleton, and then initView sets up the
 * action-bar controls and places a MenuView in the root layout through showMenuView. The activity
 * is that view's listener, so adding, removing or opening an item comes back here: the shared
 * order from SnappySingleton is changed, then the view and the cart badge are refreshed. onResume
 * and a language pick both go through onRefresh, which rebuilds the MenuView when the language or
 * the menu has changed. The call-for-service button checks login, table number and current service
 * state before calling SnappyContext, and onActivityResult handles each child screen's result by
 * its request code.
 */
package io.dalvimex.snappy.client.main.activity.menu;

import android.animation.Animator;
import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.graphics.Rect;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.ActionBar;
import androidx.core.content.ContextCompat;

import io.dalvimex.snappy.R;
import io.dalvimex.snappy.client.main.SnappyContext;
import io.dalvimex.snappy.client.main.SnappySingleton;
import io.dalvimex.snappy.client.main.activity.SearchActivity;
import io.dalvimex.snappy.client.main.activity.SharingView;
import io.dalvimex.snappy.client.main.activity.ShoppingCartActivity;
import io.dalvimex.snappy.client.main.activity.itemconfiguration.OrderItemConfigurationActivity;
import io.dalvimex.snappy.client.main.activity.login.SpeedLoginActivity;
import io.dalvimex.snappy.client.main.activity.store_tab.DeleteOrderItemActivity;
import io.dalvimex.snappy.client.main.activity.store_tab.StoreMenuDetailActivity;
import io.dalvimex.snappy.client.main.activity.system_tab.ScanStoreQRCodeActivity;
import io.dalvimex.snappy.client.main.activity.system_tab.SystemBaseTabFragment;
import io.dalvimex.snappy.client.main.activity.system_tab.SystemTabActivity;
import io.dalvimex.snappy.client.model.ErrorREST;
import io.dalvimex.snappy.client.model.ExternalLinkCommand;
import io.dalvimex.snappy.client.model.menu.MenuItem;
import io.dalvimex.snappy.client.model.order.OrderItem;
import io.dalvimex.snappy.client.model.order.OrderREST;
import io.dalvimex.snappy.client.model.store.MenuReference;
import io.dalvimex.snappy.client.model.store.StoreLanguage;
import io.dalvimex.snappy.client.model.store.StoreREST;
import io.dalvimex.snappy.util.AppConstants;
import io.dalvimex.snappy.util.FromShoppingCartAnimation;
import io.dalvimex.snappy.util.OrderUtils;
import io.dalvimex.snappy.util.SnappyActivity;
import io.dalvimex.snappy.util.ToShoppingCartAnimation;
import io.dalvimex.snappy.util.UIUtils;
import io.dalvimex.snappy.util.Utils;

import java.util.List;
import java.util.Locale;

/**
 * Listens to both menu-group fragments and to MenuView; the two fragment callbacks at the end do
 * nothing here.
 */
public class StoreMenuActivity extends SnappyActivity implements
        MenuGroupCardRouletteViewFragment.OnFragmentInteractionListener,
        MenuGroupListViewFragment.OnFragmentInteractionListener,
        MenuView.MenuViewListener
{
    /**
     * Intent extra keys; INTENT_STORE_ID is also used to pass the store id on to SearchActivity.
     */
    public static final String INTENT_STORE_ID = "storeId";
    public static final String INTENT_MENU_ID = "menuId";

    protected String storeId;
    protected String menuId;

    /**
     * Language code last applied to the menu. It stays null until initView matches the saved code
     * or onRefresh picks up a new one. onRefresh and onLanguageSelected compare against it to
     * decide whether anything changed.
     */
    @Nullable private String languageCode = null;

    private ViewGroup rootView;
    /**
     * The single MenuView that this class keeps in rootView; showMenuView removes the old one
     * before adding its replacement.
     */
    @Nullable private MenuView currentContent;
    @Nullable private Spinner categorySpinner;
    /**
     * Set by the store-load callback and null if loading failed, so each handler that reads it
     * checks for null first.
     */
    @Nullable private StoreREST store;

    private View searchBtn;
    private View shoppingCartBtn;
    private Spinner languageBtn;
    private TextView shoppingCartBadge;

    protected View serviceBtn;
    protected ImageView serviceIcon;
    /**
     * May stay null, so each use below is null-checked, while serviceIcon is not.
     */
    @Nullable protected TextView serviceText;

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_store_menu);

        // The action-bar controls are looked up from the custom layout only when an action bar
        // exists.
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            UIUtils.setActionBarStyles(this, actionBar, true);
            actionBar.setDisplayOptions(
                    ActionBar.DISPLAY_SHOW_CUSTOM);
            actionBar.setCustomView(
                    R.layout.action_bar_store_menu);

            View customView = actionBar.getCustomView();
            View backBtn = customView.findViewById(R.id.action_bar_store_menu_back);
            backBtn.setOnClickListener(view -> onFinish());

            serviceBtn = customView.findViewById(R.id.action_bar_store_home_service);
            serviceIcon = customView.findViewById(R.id.action_bar_store_home_service_icon);
            // Must run after serviceBtn and serviceIcon are assigned, because it attaches
            // listeners to serviceBtn, and the touch listener recolors serviceIcon.
            initButtons();

            searchBtn = customView.findViewById(R.id.action_bar_store_menu_search);
            // The picked item comes back under INTENT_REQUEST_CODE_MENU_SEARCH, and
            // onActivityResult passes it to MenuView.selectItem.
            searchBtn.setOnClickListener(view -> {
                Intent intent = new Intent(this, SearchActivity.class);
                intent.putExtra(INTENT_STORE_ID, storeId);
                startActivityForResult(intent, AppConstants.INTENT_REQUEST_CODE_MENU_SEARCH);
                overridePendingTransition(R.anim.slide_in_from_right, R.anim.slide_out_to_left);
            });

            shoppingCartBtn = customView.findViewById(R.id.action_bar_store_menu_cart_icon);
            shoppingCartBtn.setOnClickListener(view -> ShoppingCartActivity.showShoppingCart(this, AppConstants.INTENT_REQUEST_CODE_SHOPPING_CART, false));

            shoppingCartBadge = customView.findViewById(R.id.action_bar_store_menu_cart_badge);

            View shareBtn = customView.findViewById(R.id.action_bar_store_menu_share_icon);
            // Does nothing until the store is loaded. The link is SHARE_URL, a slash and the store
            // id, so store "s42" gives SHARE_URL + "/s42". The title includes the store name and
            // the image is the store logo.
            shareBtn.setOnClickListener(view -> {
                if (store == null) {
                    return;
                }

                String url = AppConstants.SHARE_URL + "/" + storeId;
                String title = getString(R.string.share_restaurant_title, store.getName());
                String description = getString(R.string.share_restaurant_description);
                String imageUrl = store.getLogoUrl();

                SharingView.ShareObject shareObject = new SharingView.ShareObject(
                        url,
                        title,
                        description,
                        imageUrl);

                SharingView.showSharingView(this, shareObject);
            });

            languageBtn = customView.findViewById(R.id.action_bar_store_menu_language);
        }

        // Both extras are required; if either is missing, only an error toast is shown and no load
        // starts.
        storeId = getIntent().getStringExtra(INTENT_STORE_ID);
        menuId = getIntent().getStringExtra(INTENT_MENU_ID);
        if (storeId == null || menuId == null) {
            Toast.makeText(this, R.string.error_general, Toast.LENGTH_LONG).show();
            return;
        } else {
            rootView = findViewById(R.id.snappy_view_root);
            showLoading();
            // The callback hides the loading state first and assigns the field before initView, so
            // later handlers see the loaded store. On failure, store stays null and the screen
            // keeps only the action bar.
            SnappySingleton.getInstance().getStoreFromStoreId(this, true, storeId, store -> {
                hideLoading();
                this.store = store;
                if (store == null) {
                    Toast.makeText(this, R.string.error_loading_store, Toast.LENGTH_SHORT).show();
                } else {
                    initView(store);
                }
            });
        }
    }

    @Override
    public void onResume()
    {
        super.onResume();
        // Only refreshes once the base-class isInitialized flag is set. onRefresh itself returns
        // early while the store is still null.
        if (isInitialized) {
            onRefresh();
        }
    }

    /**
     * Called on resume, after a language pick, and after an item is removed. It rebuilds the menu
     * view when the language changed. Otherwise it asks the menu whether it changed and either
     * rebuilds or just refreshes the current view. Then it updates the service button and the cart
     * badge.
     */
    public void onRefresh()
    {
        if (store == null) {
            return;
        }

        boolean reload = false;
        String newLanguageCode = Utils.getLanguageCodeForStore(this, store);
        // Rebuilds only when a MenuView already exists and the language derived for the store
        // differs from the last one applied. For example, "en" applied and "fr" derived means
        // reload, while a null derived code leaves things as they are.
        if (currentContent != null && newLanguageCode != null && !newLanguageCode.equals(languageCode)) {
            languageCode = newLanguageCode;
            // The shared menu is reloaded for the new language before the view is rebuilt. The
            // rebuild keeps the current tab index and selection-parent flag but clears any
            // selected product.
            if (store.getSharedMenu() != null) {
                store.getSharedMenu().loadMenu(this, store.getStoreId(), null, true);
            }
            showMenuView(store, currentContent.getMenu(), currentContent.hasSelectionParent(), null, currentContent.getCurrentTabIndex());
            reload = true;
        }
        // Skipped after a language rebuild, since the menu was just replaced. A TRUE result
        // rebuilds the view and tells the user. Anything else, including null, just refreshes the
        // existing view.
        if (!reload && currentContent != null) {
            currentContent.getMenu().checkChanged(this, checkResult -> {
                if (checkResult == Boolean.TRUE) {
                    showMenuView(store, currentContent.getMenu(), currentContent.hasSelectionParent(), null, currentContent.getCurrentTabIndex());
                    Toast.makeText(this, R.string.menu_refreshed_due_to_expire, Toast.LENGTH_LONG).show();
                } else {
                    currentContent.onRefresh();
                }
            });
        }

        // The service button only matters for stores that support service requests; false is
        // passed as checkService.
        if (store.getFeatures().serviceRequestSupported) {
            updateServiceButton(false);
        }

        updateShoppingCartBadge();
    }

    @SuppressLint("SetTextI18n")
    private void updateShoppingCartBadge()
    {
        OrderREST order = SnappySingleton.getOrder();
        if (order == null) {
            return;
        }

        int itemCount = order.getItemCount();
        if (itemCount == 0) {
            shoppingCartBadge.setVisibility(View.GONE);
        } else {
            if (shoppingCartBadge.getVisibility() == View.GONE) {
                shoppingCartBadge.setVisibility(View.VISIBLE);
            }
            String text = shoppingCartBadge.getText().toString();
            int curItemCount = 0;
            if (!TextUtils.isEmpty(text)) {
                try {
                    curItemCount = Integer.parseInt(text);
                } catch (NumberFormatException ignored) {
                }
            }
            shoppingCartBadge.setText(Integer.toString(itemCount));
            if (curItemCount != itemCount) {
                UIUtils.bounceView(shoppingCartBadge, null);
            }
        }
    }

    /**
     * Sets up the language spinner, the action-bar button visibility and the first menu view for a
     * loaded store.
     */
    private void initView(@NonNull StoreREST store)
    {
        // Null, empty or single-language stores get no language picker.
        if (Utils.isEmpty(store.getLanguages()) || store.getLanguages().length <= 1) {
            languageBtn.setVisibility(View.GONE);
        } else {
            languageBtn.setVisibility(View.VISIBLE);
            languageBtn.setAdapter(new LanguageSpinnerAdapter(this, store.getLanguages()));
            // Preselects the saved language only when it matches one of the store's codes, and
            // records it as applied. A selection callback for that same position then changes
            // nothing, because onLanguageSelected compares against languageCode.
            String sharedLanguageCode = SnappySingleton.getLanguageCodeForStore(this, store.getStoreId(), true);
            if (sharedLanguageCode != null) {
                for (int i = 0; i < store.getLanguages().length; i += 1) {
                    if (sharedLanguageCode.equals(store.getLanguages()[i].code)) {
                        languageBtn.setSelection(i);
                        languageCode = sharedLanguageCode;
                        break;
                    }
                }
            }

            languageBtn.setOnItemSelectedListener(new android.widget.AdapterView.OnItemSelectedListener()
            {
                @Override
                public void onItemSelected(AdapterView<?> adapterView, View view, int i, long l)
                {
                    onLanguageSelected(store, i);
                }

                @Override
                public void onNothingSelected(AdapterView<?> adapterView)
                {

                }
            });
        }

        // The service button is shown only when the store's features allow service requests, while
        // search and cart are always shown once loaded.
        serviceBtn.setVisibility(store.getFeatures().serviceRequestSupported ? View.VISIBLE : View.GONE);
        searchBtn.setVisibility(View.VISIBLE);
        shoppingCartBtn.setVisibility(View.VISIBLE);

        // An unknown menu id shows an error toast. Otherwise the menu opens on tab 0 with no
        // selection parent and no selected product.
        MenuReference menu = store.getMenu(menuId);
        if (menu == null) {
            Toast.makeText(this, R.string.error_loading_store_menu, Toast.LENGTH_LONG).show();
        } else {
            showMenuView(store, menu, false, null, 0);
        }
    }

    private void onLanguageSelected(@NonNull StoreREST store, int position)
    {
        if (position < 0 || store.getLanguages() == null || store.getLanguages().length <= position) {
            return;
        }

        StoreLanguage language = store.getLanguages()[position];
        // Do nothing if language hasn't changed
        if (Utils.isEqual(language.code, languageCode)) {
            return;
        } else {
            SnappySingleton.setLanguageCodeForStore(this, store.getStoreId(), language.code);
            onRefresh();
        }
    }

    /**
     * Replaces any existing MenuView, so rootView holds at most one. The new view gets the
     * fragment manager and this activity as its listener.
     */
    private void showMenuView(@NonNull StoreREST store,
                              @NonNull MenuReference menu,
                              boolean hasSelectionParent,
                              @Nullable String selectedProductCode,
                              int currentTabIndex) {
        if (currentContent != null) {
            rootView.removeView(currentContent);
            currentContent = null;
        }
        MenuView menuView = new MenuView(this, store, menu, hasSelectionParent, selectedProductCode, getSupportFragmentManager(), currentTabIndex, this);
        rootView.addView(menuView);
        currentContent = menuView;
    }

    /**
     * Closes with the reverse of the slide used when opening child screens; shared by the back
     * button and the system back press.
     */
    private void onFinish()
    {
        finish();
        overridePendingTransition(R.anim.slide_in_from_left, R.anim.slide_out_to_right);
    }

    protected void initButtons()
    {
        serviceBtn.setOnClickListener(view -> callForService());
        serviceBtn.setOnTouchListener((v, event) -> {
            Rect rect = new Rect();
            v.getHitRect(rect);
            int color;
            switch (event.getAction()) {
                case MotionEvent.ACTION_DOWN:
                    if (rect.contains((int) event.getX() + v.getLeft(), (int) event.getY() + v.getTop())) {
                        color = ContextCompat.getColor(this, R.color.SnappyDefaultThemeSecondary);
                        if (serviceText != null) {
                            serviceText.setTextColor(color);
                        }
                        serviceIcon.setColorFilter(color);
                    }
                    break;
                case MotionEvent.ACTION_MOVE:
                    if (rect.contains((int) event.getX() + v.getLeft(), (int) event.getY() + v.getTop())) {
                        color = ContextCompat.getColor(this, R.color.SnappyDefaultThemeSecondary);
                        if (serviceText != null) {
                            serviceText.setTextColor(color);
                        }
                        serviceIcon.setColorFilter(color);
                    } else {
                        color = ContextCompat.getColor(this, R.color.action_bar_foreground);
                        if (serviceText != null) {
                            serviceText.setTextColor(color);
                        }
                        serviceIcon.setColorFilter(color);
                    }
                    break;
                default:
                    color = ContextCompat.getColor(this, R.color.action_bar_foreground);
                    if (serviceText != null) {
                        serviceText.setTextColor(color);
                    }
                    serviceIcon.setColorFilter(color);
            }
            return false;
        });
    }

    private void callForService()
    {
        if (SnappySingleton.getUser() == null) {
            Intent intent = new Intent(this, SpeedLoginActivity.class);
            startActivityForResult(intent, AppConstants.INTENT_REQUEST_CODE_LOGIN_FOR_CALL_FOR_SERVICE);
        } else {
            doCallForService();
        }
    }

    private void doCallForService()
    {
        SnappyContext snappyContext = SnappySingleton.getSnappyContext();
        if (snappyContext == null) {
            return;
        }

        OrderREST order = SnappySingleton.getOrder();
        if (order == null) {
            return;
        }

        snappyContext.checkServiceStatus(this, false, serviceExist -> {
            if (serviceExist != Boolean.TRUE) {
                // A negative table number means the order has no table yet. The scan result
                // returns under INTENT_REQUEST_CODE_SCAN_STORE_QRCODE and sets the table before
                // calling.
                if (order.getTableNo() < 0) {
                    UIUtils.showConfirmation(this,
                            getString(R.string.call_for_service_title),
                            getString(R.string.error_call_for_service_no_table),
                            getString(R.string.scan),
                            ((dialog, which) -> {
                                dialog.dismiss();
                                Intent intent = new Intent(this, ScanStoreQRCodeActivity.class);
                                startActivityForResult(intent, AppConstants.INTENT_REQUEST_CODE_SCAN_STORE_QRCODE);
                            }),
                            getString(R.string.cancel),
                            ((dialog, which) -> dialog.dismiss()));
                } else {
                    UIUtils.showConfirmation(this,
                            getString(R.string.call_for_service_title),
                            getString(R.string.call_for_service_message),
                            getString(R.string.yes),
                            ((dialog, which) -> {
                                dialog.dismiss();
                                doActualServiceCall();
                            }),
                            getString(R.string.cancel),
                            ((dialog, which) -> dialog.dismiss()));
                }
            } else {
                // The button is disabled during the cancel request so it cannot be sent twice;
                // both the success and error callbacks re-enable it.
                serviceBtn.setEnabled(false);
                snappyContext.cancelService(StoreMenuActivity.this, res1 -> {
                    serviceBtn.setEnabled(true);
                    Toast.makeText(StoreMenuActivity.this, R.string.cancel_call_for_service_success, Toast.LENGTH_SHORT).show();
                    updateServiceButton(false);
                }, (ErrorREST err) -> {
                    serviceBtn.setEnabled(true);
                    UIUtils.showToastError(StoreMenuActivity.this, err, R.string.error_call_for_service);
                });
            }
        });
    }

    private void doActualServiceCall()
    {
        SnappyContext snappyContext = SnappySingleton.getSnappyContext();
        if (snappyContext == null) {
            return;
        }

        OrderREST order = SnappySingleton.getOrder();
        if (order == null) {
            return;
        }

        int tableNo = order.getTableNo();
        if (tableNo < 0) {
            return;
        }

        serviceBtn.setEnabled(false);
        snappyContext.callForService(this,
                tableNo, res -> {
                    serviceBtn.setEnabled(true);
                    Toast.makeText(StoreMenuActivity.this, R.string.call_for_service_success, Toast.LENGTH_SHORT).show();
                    updateServiceButton(false);
                }, (ErrorREST err) -> {
                    serviceBtn.setEnabled(true);
                    UIUtils.showToastError(StoreMenuActivity.this, err, R.string.error_call_for_service);
                });
    }

    protected void updateServiceButton(boolean checkService)
    {
        if (!isInitialized) {
            return;
        }

        final SnappyContext snappyContext = SnappySingleton.getSnappyContext();
        if (snappyContext == null) {
            return;
        }

        snappyContext.checkServiceStatus(this, checkService, serviceExist -> {
            if (serviceExist == Boolean.TRUE) {
                serviceIcon.setColorFilter(ContextCompat.getColor(this, R.color.SnappyDefaultThemeSecondary));
                if (serviceText != null) {
                    serviceText.setText(R.string.cancel_call_for_service);
                    serviceText.setTextColor(ContextCompat.getColor(this, R.color.SnappyDefaultThemeSecondary));
                }
            } else {
                serviceIcon.setColorFilter(ContextCompat.getColor(this, R.color.action_bar_foreground));
                if (serviceText != null) {
                    serviceText.setText(R.string.call_for_service);
                    serviceText.setTextColor(ContextCompat.getColor(this, R.color.action_bar_foreground));
                }
            }
        });
    }

    @Override
    public void onBackPressed()
    {
        onFinish();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        switch (requestCode) {
            case AppConstants.INTENT_REQUEST_CODE_MENU_SEARCH:
                if (resultCode == RESULT_OK && data != null) {
                    // The product code from search may be null; MenuView.selectItem receives it as
                    // it is.
                    String productCode = data.getStringExtra("menuItemCode");
                    if (currentContent != null) {
                        currentContent.selectItem(productCode);
                    }
                }
                break;
            case AppConstants.INTENT_REQUEST_CODE_SCAN_STORE_QRCODE:
                if (resultCode == RESULT_OK) {
                    if (data != null) {
                        // A scanned code must be "storeId/tableNo". For example, "s42/7" in store
                        // "s42" sets table 7 and places the call. "s9/7" is the wrong store, and
                        // "s42/x" or "s42" is an invalid code; each of those only shows a toast.
                        // Without an order no error is set, and doActualServiceCall then returns
                        // at its own order check.
                        String qrCodeUrl = data.getStringExtra("qrCodeUrl");
                        String tableNoErrorMessage = null;
                        String[] tokens = qrCodeUrl.split("/");
                        if (tokens.length == 2) {
                            if (!tokens[0].equals(storeId)) {
                                tableNoErrorMessage = getString(R.string.error_wrong_store_qrcode);
                            } else {
                                try {
                                    Integer tableNo = Integer.valueOf(tokens[1]);
                                    OrderREST order = SnappySingleton.getOrder();
                                    if (order != null) {
                                        order.setTableNumberManually(tableNo);
                                    }
                                } catch (NumberFormatException ignored) {
                                    tableNoErrorMessage = getString(R.string.error_store_qrcode);
                                }
                            }
                        } else {
                            tableNoErrorMessage = getString(R.string.error_store_qrcode);
                        }
                        if (tableNoErrorMessage != null) {
                            Toast.makeText(this, tableNoErrorMessage, Toast.LENGTH_SHORT).show();
                        } else {
                            doActualServiceCall();
                        }
                    }
                }
                break;

            case AppConstants.INTENT_REQUEST_CODE_ORDER_ITEM_CONFIGURATION:
                // The configured item returned by the configuration screen is added to the shared
                // order, then the view and badge are refreshed.
                if (resultCode == RESULT_OK) {
                    OrderItem orderItem = data.getParcelableExtra("orderItem");
                    OrderREST order = SnappySingleton.getOrder();
                    if (order != null && orderItem != null) {
                        order.addOrderItem(orderItem);
                        if (currentContent != null) {
                            currentContent.onRefresh();
                        }
                        updateShoppingCartBadge();
                    }
                }
                break;

            case AppConstants.INTENT_REQUEST_CODE_COUPON_DETAILS:
                // The badge is updated whatever the result code, since the cart may have changed
                // either way.
                updateShoppingCartBadge();
                break;

            case AppConstants.INTENT_REQUEST_CODE_LOGIN_FOR_CALL_FOR_SERVICE:
                if (resultCode == RESULT_OK) {
                    doCallForService();
                }
                break;

            case AppConstants.INTENT_REQUEST_CODE_DELETE_ORDER_ITEM:
                if (resultCode == RESULT_OK) {
                    if (currentContent != null) {
                        currentContent.onRefresh();
                    }
                    updateShoppingCartBadge();
                }
                break;

            case AppConstants.INTENT_REQUEST_CODE_MENU_ITEM_DETAIL:
                // Refreshes after item detail whatever the result, because the detail screen may
                // have changed the order.
                if (currentContent != null) {
                    currentContent.onRefresh();
                }
                updateShoppingCartBadge();
                break;

            case AppConstants.INTENT_REQUEST_CODE_SHOPPING_CART:
                // A store id in the cart result restarts SystemTabActivity as a new task, clearing
                // the current one, with a link command for that store. The local storeId here
                // hides the field.
                if (resultCode == RESULT_OK && data != null) {
                    String storeId = data.getStringExtra("storeId");
                    if (storeId != null) {
                        Intent intent = new Intent(this, SystemTabActivity.class);
                        ExternalLinkCommand externalLinkCommand = new ExternalLinkCommand(storeId);
                        intent.putExtra(SystemTabActivity.INTENT_EXTERNAL_LINK_COMMAND_KEY, externalLinkCommand);
                        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                        startActivity(intent);
                    }
                }
                break;
            default:
                super.onActivityResult(requestCode, resultCode, data);
        }
    }

    @Nullable
    @Override
    public OrderREST getOrder()
    {
        return SnappySingleton.getOrder();
    }

    /**
     * Each entry is a language name written in that language, from Locale.getDisplayName, for
     * example "fr" gives "français". Positions follow the store's language array, which
     * onLanguageSelected relies on. The closed spinner shows the selected entry through
     * spinner_preview.
     */
    private static class LanguageSpinnerAdapter extends ArrayAdapter<String> {
        LanguageSpinnerAdapter(Context context, StoreLanguage[] storeLanguages) {
            super(context, R.layout.spinner_item);
            for (StoreLanguage storeLanguage : storeLanguages) {
                Locale locale = new Locale(storeLanguage.code);
                add(locale.getDisplayName(locale));
            }
        }

        @NonNull
        @Override
        public View getView(int position, @Nullable View convertView, @NonNull ViewGroup parent) {
            if (convertView == null) {
                LayoutInflater inflater = LayoutInflater.from(getContext());
                convertView = inflater.inflate(R.layout.spinner_preview, parent, false);
            }

            if (convertView instanceof TextView) {
                ((TextView) convertView).setText(getItem(position));
            }
            return convertView;
        }
    }

    /**
     * Category names are trimmed, and positions match the list from onMenuLoaded. The closed
     * spinner always shows the fixed select-category prompt instead of the chosen category.
     */
    private static class CategorySpinnerAdapter extends ArrayAdapter<String> {
        CategorySpinnerAdapter(Context context, List<String> categories) {
            super(context, R.layout.spinner_item);
            for (String category : categories) {
                add(category.trim());
            }
        }

        @NonNull
        @Override
        public View getView(int position, @Nullable View convertView, @NonNull ViewGroup parent) {
            if (convertView == null) {
                LayoutInflater inflater = LayoutInflater.from(getContext());
                convertView = inflater.inflate(R.layout.spinner_preview, parent, false);
            }

            if (convertView instanceof TextView) {
                ((TextView) convertView).setText(R.string.select_category);
            }
            return convertView;
        }
    }

    @Override
    public void onAddMenuItem(@NonNull MenuItem menuItem, @NonNull View targetView)
    {
        OrderREST order = SnappySingleton.getOrder();
        if (order == null || store == null) {
            return;
        }

        new ToShoppingCartAnimation().attachActivity(this)
                .setTargetView(targetView)
                .setDestView(shoppingCartBtn)
                .setAnimationListener(new Animator.AnimatorListener() {
                    @Override
                    public void onAnimationStart(Animator animator) {}

                    @Override
                    public void onAnimationEnd(Animator animator) {
                        OrderUtils.addMenuItemToOrder(StoreMenuActivity.this, store, order, menuItem, new OrderUtils.AddOrderItemCallback() {
                            @Override
                            public void onItemAdded(boolean success) {
                                if (success) {
                                    if (currentContent != null) {
                                        currentContent.onRefresh();
                                    }
                                    updateShoppingCartBadge();
                                }
                            }

                            @Override
                            public void onItemNeedsConfiguration() {
                                OrderItem orderItem = new OrderItem(menuItem, 0);
                                Intent intent = OrderItemConfigurationActivity.getCreateIntent(StoreMenuActivity.this, orderItem, false, null, true);
                                startActivityForResult(intent, AppConstants.INTENT_REQUEST_CODE_ORDER_ITEM_CONFIGURATION);
                            }

                            @Override
                            public void onError(String message) {
                                Toast.makeText(StoreMenuActivity.this, message, Toast.LENGTH_SHORT).show();
                            }
                        });
                    }

                    @Override
                    public void onAnimationCancel(Animator animator) {}

                    @Override
                    public void onAnimationRepeat(Animator animator) {}
                })
                .startAnimation();
    }

    @Override
    public void onMenuItemDetail(@NonNull MenuItem menuItem, @NonNull View target)
    {
        Intent intent = new Intent(this, StoreMenuDetailActivity.class);
        intent.putExtra("menuItemId", menuItem.code);
        startActivityForResult(intent, AppConstants.INTENT_REQUEST_CODE_MENU_ITEM_DETAIL);
    }

    @Override
    public void onRemoveMenuItem(@NonNull MenuItem menuItem, @NonNull View targetView)
    {
        OrderREST order = SnappySingleton.getOrder();
        if (order == null || store == null) {
            return;
        }
        if (shoppingCartBtn == null) {
            return;
        }

        // Configurable item with several entries in the new sub-order: let the user pick which to delete
        if (OrderUtils.itemNeedConfiguration(store, menuItem)) {
            if (order.hasMultipleItemsInNewSubOrder(menuItem)) {
                Intent intent = new Intent(this, DeleteOrderItemActivity.class);
                intent.putExtra("menuItemCode", menuItem.code);
                startActivityForResult(intent, AppConstants.INTENT_REQUEST_CODE_DELETE_ORDER_ITEM);
                return;
            }
        }
        // Otherwise the last matching entry is deleted when the from-cart animation ends. A
        // successful delete runs the full onRefresh, which also updates the badge.
        new FromShoppingCartAnimation().attachActivity(this)
                .setTargetView(targetView)
                .setOriginView(shoppingCartBtn)
                .setAnimationListener(new Animator.AnimatorListener() {
                    @Override
                    public void onAnimationStart(Animator animator) {}

                    @Override
                    public void onAnimationEnd(Animator animator) {
                        if (order.deleteLastItem(menuItem)) {
                            onRefresh();
                        }
                    }

                    @Override
                    public void onAnimationCancel(Animator animator) {}

                    @Override
                    public void onAnimationRepeat(Animator animator) {}
                })
                .startAnimation();
    }

    @Override
    public void onMenuLoaded(@NonNull List<String> codes)
    {
        if (categorySpinner != null) {
            categorySpinner.setAdapter(new CategorySpinnerAdapter(this, codes));
            categorySpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener()
            {
                @Override
                public void onItemSelected(AdapterView<?> adapterView, View view, int i, long l)
                {
                    if (currentContent != null) {
                        currentContent.selectCategory(i);
                    }
                }

                @Override
                public void onNothingSelected(AdapterView<?> adapterView)
                {

                }
            });
        }
    }

    @Override
    public void onCategorySelected(int index)
    {
        if (categorySpinner != null && index != categorySpinner.getSelectedItemPosition()) {
            categorySpinner.setSelection(index);
        }
    }

    @Override
    public void onFragmentCreated(@NonNull SystemBaseTabFragment systemBaseTabFragment)
    {

    }

    @Override
    public void onFragmentSelected(@NonNull SystemBaseTabFragment systemBaseTabFragment)
    {

    }
}
