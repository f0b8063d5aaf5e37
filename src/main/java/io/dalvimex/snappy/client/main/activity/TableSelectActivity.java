/*
 * An overlay that lets the user pick a table of the current store and returns its id to the
 * caller. onCreate walks every section in order and adds one tappable label per table. It also
 * wires a no-table option that returns "-1". Tapping the surrounding page closes the overlay
 * without a result, while taps on the inner section are consumed. Both closing paths use the
 * slide-out-to-top transition.
 */
package io.dalvimex.snappy.client.main.activity;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import io.dalvimex.snappy.R;
import io.dalvimex.snappy.client.main.ClientApplication;
import io.dalvimex.snappy.client.main.SnappySingleton;
import io.dalvimex.snappy.client.model.store.StoreREST;
import io.dalvimex.snappy.client.model.store.Table;
import io.dalvimex.snappy.client.model.store.TableSection;
import io.dalvimex.snappy.util.Utils;

public class TableSelectActivity extends AppCompatActivity {

    ClientApplication app;

    LinearLayout tables;

    StoreREST store;

    LinearLayout page;

    LinearLayout section;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_table_select);
        app = (ClientApplication) getApplicationContext();

        tables = findViewById(R.id.table_select_container);
        // With no current store, or with empty sections or tables, no labels are added and only
        // the no-table option is left.
        store = SnappySingleton.getStore();

        if (store != null) {
            TableSection[] sections = store.getSections();
            if (!Utils.isEmpty(sections)) {
                for (TableSection section : sections) {
                    Table[] sectionTables = section.getTables();
                    if (!Utils.isEmpty(sectionTables)) {
                        for (Table table : sectionTables) {
                            tables.addView(createTableView(this, table.tableNo));
                        }
                    }
                }
            }
        }

        TextView noTable = findViewById(R.id.select_table_delivery);
        // "-1" is the value this screen returns when no table is chosen.
        noTable.setOnClickListener(view -> finishActivity("-1"));

        page = findViewById(R.id.select_table_page);
        page.setOnClickListener(view -> {
            // Closes without setting a result, so the caller gets the default RESULT_CANCELED.
            this.finish();
            overridePendingTransition(R.anim.slide_stay, R.anim.slide_out_to_top);
        });

        section = findViewById(R.id.select_table_section);
        // An empty listener makes the section consume clicks, so a tap inside it doesn't reach the
        // page listener and close the screen.
        section.setOnClickListener(view -> {});

    }

    private TextView createTableView(Context context, String tableId) {

        TextView table = new TextView(context);
        // The label shows the store's display id for the table, but a click returns the raw
        // tableNo.
        table.setText(getString(R.string.table, store.findTableDisplayId(tableId)));
        // Padding and margins are raw pixels, not density-independent units.
        table.setPadding(15, 15, 15, 15);
        table.setBackground(getResources().getDrawable(R.drawable.shape_rc_white_bg));

        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.WRAP_CONTENT,
                LinearLayout.LayoutParams.WRAP_CONTENT
        );
        params.setMargins(15, 0, 15, 0);
        table.setLayoutParams(params);

        table.setOnClickListener(view -> {
            finishActivity(tableId);
        });

        return table;
    }

    private void finishActivity(String tableId) {
        Intent data = new Intent();
        data.putExtra("tableId", tableId);
        setResult(RESULT_OK, data);
        this.finish();
        // The transition is set right after finish so that closing uses these animations.
        overridePendingTransition(R.anim.slide_stay, R.anim.slide_out_to_top);
    }
}
