/*
 * Lists the menus of one store so the user can pick one, then opens StoreMenuActivity for the
 * chosen menu. onCreate makes the action bar and status bar transparent, then asks SnappySingleton
 * for the store by the id in the intent; the callback fills the list with a MenuAdapter. Each row
 * shows the menu name and first image, loading the menu on demand when it is not yet loaded.
 * Leaving through back or the previous button plays the reverse slide animation.
 */
package io.dalvimex.snappy.client.main.activity.menu;

import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.os.Build;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.ActionBar;
import androidx.core.content.ContextCompat;

import io.dalvimex.snappy.R;
import io.dalvimex.snappy.client.main.SnappySingleton;
import io.dalvimex.snappy.client.model.Image;
import io.dalvimex.snappy.client.model.menu.StoreMenuREST;
import io.dalvimex.snappy.client.model.store.MenuReference;
import io.dalvimex.snappy.util.ImageLoader;
import io.dalvimex.snappy.util.SnappyActionBarController;
import io.dalvimex.snappy.util.SnappyActivity;

public class MenuSelectionActivity extends SnappyActivity {

    public static final String INTENT_STORE_ID = "storeId";

    ListView listView;
    String storeId;

    /**
     * Stays null until the store callback supplies menus, so item clicks before then are ignored.
     */
    @Nullable
    ArrayAdapter<MenuReference> adapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_menu_selection);
        SnappyActionBarController actionBarController = new SnappyActionBarController(this);
        actionBarController.setPreviousVisibility(View.VISIBLE);
        actionBarController.setPreviousClickListener(v -> onFinish());

        // Make ActionBar transparent, blending with layout.
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setBackgroundDrawable(new ColorDrawable(ContextCompat.getColor(this, android.R.color.transparent)));
        }
        // Status bar colour and the system bar background flag need API 21 or later.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            final Window window = getWindow();
            window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
            // Lets the layout draw behind the status bar, so the transparent bar shows the content
            // beneath it.
            window.getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                    | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN);
            window.setStatusBarColor(ContextCompat.getColor(this, android.R.color.transparent));
        }

        listView = findViewById(R.id.menu_list);
        this.storeId = getIntent().getStringExtra(INTENT_STORE_ID);
        // The loading indicator is hidden in any case. A null store or a store with no menus gives
        // a toast and an empty list.
        SnappySingleton.getInstance().getStoreFromStoreId(this, true, this.storeId, store -> {
            hideLoading();
            MenuReference[] menus = store == null ? null : store.getMenus();
            if (menus == null) {
                Toast.makeText(this, R.string.error_loading_store, Toast.LENGTH_SHORT).show();
            } else {
                adapter = new MenuAdapter(this, R.layout.menu_card_view, menus);
                listView.setAdapter(adapter);
            }
        });

        listView.setOnItemClickListener((adapterView, view, i, l) -> {
            if (adapter == null) {
                return;
            }
            MenuReference menu = adapter.getItem(i);
            if (menu == null) {
                return;
            }
            Intent intent = new Intent(MenuSelectionActivity.this, StoreMenuActivity.class);
            // Passes the store id on under the same key, together with the chosen menu's code.
            intent.putExtra(INTENT_STORE_ID, storeId);
            intent.putExtra("menuId", menu.code);
            startActivity(intent);
            overridePendingTransition(R.anim.slide_in_from_right, R.anim.slide_out_to_left);
        });
    }

    @Override
    public void onBackPressed() {
        onFinish();
    }

    /**
     * Plays the mirror of the slide animation used when a menu is opened.
     */
    private void onFinish() {
        finish();
        overridePendingTransition(R.anim.slide_in_from_left, R.anim.slide_out_to_right);
    }

    /**
     * Reuses convertView when it is given, so a row may still hold an earlier menu's content until
     * it is rebound.
     */
    class MenuAdapter extends ArrayAdapter<MenuReference> {

        MenuAdapter(@NonNull Context context, int resource, @NonNull MenuReference[] menus) {
            super(context, resource, menus);
        }

        @NonNull
        @Override
        public View getView(int position, @Nullable View convertView, @NonNull ViewGroup parent) {
            View view = convertView;
            if (convertView == null) {
                LayoutInflater inflater = LayoutInflater.from(MenuSelectionActivity.this);
                view = inflater.inflate(R.layout.menu_card_view, parent, false);
            }
            MenuReference menuReference = getItem(position);
            ImageView imgIcon = view.findViewById(R.id.menu_icon);
            TextView txtName = view.findViewById(R.id.menu_name);
            // The tag records which menu this row currently shows; the async callback below
            // compares against it.
            txtName.setTag(menuReference);

            if (menuReference != null) {
                if (menuReference.getLoadedMenu() != null) {
                    StoreMenuREST menu = menuReference.getLoadedMenu();

                    Image[] images = menu.getImages();
                    if(images != null && images.length > 0 ) {
                        Image icon = images[0];
                        ImageLoader.loadImage(getContext(), imgIcon, icon.url, 0);
                        imgIcon.setVisibility(View.VISIBLE);
                    } else {
                        imgIcon.setVisibility(View.GONE);
                    }
                    txtName.setText(menuReference.getLoadedMenu().getName());
                } else {
                    // For a reference whose menu is not loaded, the name and icon are filled in
                    // only when the background load calls back.
                    menuReference.loadMenu(getContext(), storeId, menu -> {
                        // The result is dropped while isInitialized is false, when it is null, or
                        // when the row has since been reused for another menu.
                        if (!isInitialized || menu == null || txtName.getTag() != menuReference) {
                            return;
                        }
                        Image[] images = menu.getImages();
                        if (images != null && images.length > 0) {
                            Image icon = images[0];
                            ImageLoader.loadImage(getContext(), imgIcon, icon.url, 0);
                            imgIcon.setVisibility(View.VISIBLE);
                        } else {
                            imgIcon.setVisibility(View.GONE);
                        }
                        txtName.setText(menu.getName());
                    }, false);
                }
            }
            return view;
        }
    }
}
