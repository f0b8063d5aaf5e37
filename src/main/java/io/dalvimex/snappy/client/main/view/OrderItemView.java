/*
 * Renders one order line for a shopping cart and nests child order lines and attribute rows inside
 * it. The constructors inflate the layout and cache its views. setData then fills them and
 * rebuilds the child container from scratch, so a view can be rebound. Relation entries show only
 * a name and optionally a shared price, which is passed down to a lone child. Ordinary items show
 * a name, a quantity and a price that falls back to menu pricing when the order price is zero,
 * followed by sub-items and attribute rows. Error messages from the order item are shown in both
 * cases.
 */
package io.dalvimex.snappy.client.main.view;

import android.annotation.SuppressLint;
import android.content.Context;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.ConstraintLayout;

import io.dalvimex.snappy.R;
import io.dalvimex.snappy.client.model.ErrorREST;
import io.dalvimex.snappy.client.model.menu.MenuAttribute;
import io.dalvimex.snappy.client.model.menu.MenuAttributeValue;
import io.dalvimex.snappy.client.model.menu.MenuItem;
import io.dalvimex.snappy.client.model.order.OrderItem;
import io.dalvimex.snappy.client.model.order.OrderItemAttribute;
import io.dalvimex.snappy.client.model.order.OrderItemAttributeValue;
import io.dalvimex.snappy.util.UIUtils;
import io.dalvimex.snappy.util.Utils;

import java.util.List;
import java.util.Locale;

public class OrderItemView extends ConstraintLayout {

  private TextView name;
  private TextView quantity;
  private TextView price;
  private TextView errors;
  private LinearLayout childContainer;

  /**
   * The item last bound by setData; null until the first call.
   */
  @Nullable
  private OrderItem data;

  public OrderItemView(Context context) {
    super(context);
    init(context);
  }

  public OrderItemView(Context context, AttributeSet attrs) {
    super(context, attrs);
    init(context);
  }

  public OrderItemView(Context context, AttributeSet attrs, int defStyleAttr) {
    super(context, attrs, defStyleAttr);
    init(context);
  }

  /**
   * Must run before setData, because every view that setData touches is looked up here from the
   * inflated layout.
   */
  private void init(Context context) {
    inflate(context, R.layout.shopping_cart_order_item, this);
    childContainer = findViewById(R.id.child_container);
    name = findViewById(R.id.item_name);
    quantity = findViewById(R.id.item_qty);
    price = findViewById(R.id.item_price);
    errors = findViewById(R.id.item_errors);
  }

  @SuppressLint("SetTextI18n")
  public void setData(@NonNull OrderItem orderItem,
                      @Nullable MenuItem menuItem,
                      @NonNull final Locale localeCode,
                      boolean subItem) {
    // Passes null as the override price, so the displayed price comes from the order item or the
    // menu item.
    setData(orderItem, menuItem, localeCode, subItem, null);
  }

  /**
   * When itemPrice is not null, it replaces the computed price of a non-relation item; relation
   * rows hand their own price to children through addSubItems instead.
   */
  public void setData(@NonNull OrderItem data,
                      @Nullable MenuItem menuItem,
                      @NonNull final Locale localeCode,
                      boolean subItem,
                      Double itemPrice) {
    this.data = data;

    // Cleared first so that rebinding the view does not stack rows from the previous item on top
    // of the new ones.
    childContainer.removeAllViews();

    if (this.data.isRelation()) {
      name.setText(this.data.getName());
      // Relation rows never show a quantity.
      quantity.setVisibility(View.GONE);

      // A single child shows the relation price itself instead of the parent
      Double childPrice = null;
      if (this.data.useRelationPrice) {
        double price = data.getPrice();
        // Example: a relation priced 4.50 with one child hides its own price, and the child shows
        // 4.50. With two children, the relation shows 4.50 and each child shows its own price.
        if (this.data.getChildItemList().size() == 1) {
          childPrice = price;
          this.price.setVisibility(View.GONE);
        } else {
          this.price.setText(UIUtils.getPriceString(price, localeCode));
          this.price.setVisibility(View.VISIBLE);
        }
      } else {
        this.price.setVisibility(View.GONE);
      }

      addSubItems(getContext(), data, this.childContainer, localeCode, childPrice);
    } else {
      String itemName = data.getName();
      // An empty order name falls back to the menu name; without a menu item, the empty name is
      // shown as is.
      if (TextUtils.isEmpty(itemName) && menuItem != null) {
        itemName = menuItem.name;
      }

      name.setText(itemName);

      // A quantity of 1 or less hides the label, so only "X 2" and above ever appear.
      if (data.getQuantity() > 1) {
        quantity.setText("X " + data.getQuantity());
        quantity.setVisibility(View.VISIBLE);
      } else {
        quantity.setVisibility(View.GONE);
      }

      double itemPrice2 = data.getPrice();
      // A zero order price counts as unset. The menu price for the current membership state is
      // used, preferring index 1 over index 0. If both are null, zero stays.
      if (data.getPrice() == 0 && menuItem != null) {
        Double[] priceArr = menuItem.getPrice(Utils.isMember(getContext()));
        if (priceArr[1] != null) {
          itemPrice2 = priceArr[1];
        } else if (priceArr[0] != null) {
          itemPrice2 = priceArr[0];
        }
      }

      price.setVisibility(View.VISIBLE);
      // The caller's override wins over both the order price and the menu price.
      if (itemPrice != null) {
        price.setText(UIUtils.getPriceString(itemPrice, localeCode));
      } else {
        price.setText(UIUtils.getPriceString(itemPrice2, localeCode));
      }

      // Only shrinks the name and price fonts; a non-sub-item keeps the sizes set by the layout.
      if (subItem) {
        name.setTextSize(TypedValue.COMPLEX_UNIT_PX, getContext().getResources().getDimension(R.dimen.cart_order_sub_item_font_size));
        price.setTextSize(TypedValue.COMPLEX_UNIT_PX, getContext().getResources().getDimension(R.dimen.cart_order_sub_item_font_size));
      }

      addSubItems(getContext(), data, this.childContainer, localeCode, null);
      // Attribute rows go into the same container, after all the sub-item rows.
      addItemAttributes(getContext(), data, this.childContainer, menuItem, localeCode);
    }

    List<ErrorREST> errorList = this.data.getErrors();
    if (errorList != null && !errorList.isEmpty()) {
      this.errors.setVisibility(View.VISIBLE);
      final StringBuilder err = new StringBuilder();
      // Messages are joined with newlines and no trailing newline; for example, errors "A" and "B"
      // give "A\nB".
      for (int i = 0; i < errorList.size(); i++) {
        err.append(errorList.get(i).getMessage());
        if (i != errorList.size() - 1) {
          err.append('\n');
        }
      }
      this.errors.setText(err.toString());
    } else {
      this.errors.setVisibility(View.GONE);
    }
  }

  /**
   * Creates one nested OrderItemView per child, marked as a sub-item and given no menu item. Each
   * child therefore takes its name and price from its own order data unless itemPrice overrides
   * the price. Grandchildren are handled recursively through setData.
   */
  private static void addSubItems(@NonNull Context context,
                                  @NonNull OrderItem data,
                                  @NonNull LinearLayout itemContainer,
                                  @NonNull final Locale localeCode,
                                  Double itemPrice) {
    List<OrderItem> childItemList = data.getChildItemList();
    if (!Utils.isEmpty(childItemList)) {
      for (OrderItem childItem : childItemList) {
        OrderItemView childItemView = new OrderItemView(context);
        childItemView.setData(childItem, null, localeCode, true, itemPrice);
        itemContainer.addView(childItemView, new LinearLayout.LayoutParams(
                LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
      }
    }
  }

  /**
   * Adds one inflated row per attribute value, not per attribute. Each row is priced from the
   * order value or, when that is zero, from the menu attribute value with the same code.
   */
  private static void addItemAttributes(Context context,
                                        OrderItem data,
                                        LinearLayout childContainer,
                                        @Nullable MenuItem menuItem,
                                        @NonNull final Locale localeCode) {
    List<OrderItemAttribute> itemAttributes = data.getItemAttributeList();
    if (!Utils.isEmpty(itemAttributes)) {
      for (OrderItemAttribute attribute : itemAttributes) {
        // Without a menu item or a matching attribute code there is no menu fallback, so a zero
        // price is shown as zero.
        MenuAttribute m = menuItem == null ? null : menuItem.getAttributeByCode(attribute.code);

        for (OrderItemAttributeValue value : attribute.attrValueList) {
          // Inflated with no parent, so the row's layout parameters come only from the addView
          // call below.
          LinearLayout container = (LinearLayout) inflate(context, R.layout.shopping_cart_order_item_attribute, null);
          TextView attributeName = container.findViewById(R.id.shopping_cart_order_item_attribute);
          attributeName.setText(value.getName());

          TextView itemPrice = container.findViewById(R.id.shopping_cart_order_item_attribute_price);

          final double valuePrice = value.getPrice();
          MenuAttributeValue av = m == null ? null : m.getAttributeValueByCode(value.getCode());

          double priceVal = valuePrice;
          if (priceVal == 0 && av != null) {
            Double[] priceArr = av.getPrice(Utils.isMember(context));
            // Same preference as for the item price: index 1 first, then index 0, otherwise the
            // order value is kept.
            if (priceArr != null) {
              if (priceArr[1] != null) {
                priceVal = priceArr[1];
              } else if (priceArr[0] != null) {
                priceVal = priceArr[0];
              }
            }
          }

          itemPrice.setText(UIUtils.getPriceString(priceVal, localeCode));
          childContainer.addView(container, new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
        }
      }
    }
  }
}
