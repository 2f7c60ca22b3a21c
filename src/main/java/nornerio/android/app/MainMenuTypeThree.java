package nornerio.android.app;

import android.app.Fragment;
import android.content.ComponentName;
import android.os.Bundle;
import android.os.IBinder;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;

import nornerio.android.app.activities.AppBaseActivity;
import nornerio.android.app.categories.CategoriesFragment;
import nornerio.android.app.categories.HomeFragment;
import nornerio.android.app.helpers.MainTabController;
import plobalapps.android.baselib.model.ShoppingCartItem;
import plobalapps.android.baselib.utils.CategoryCache;

/**
 * The launcher: the Home and Categories tabs under a toolbar that shows the cart count. Both tabs
 * are added at start, so both load; a tap on a tab shows it and hides the other.
 */
public class MainMenuTypeThree extends AppBaseActivity implements MainTabController {

    /** Set when the categories should be reloaded; the categories tab clears it when it resumes. */
    public static boolean refreshPending;

    private HomeFragment homeFragment;
    private CategoriesFragment categoriesFragment;
    private TextView homeTab, categoriesTab;
    private MenuItem cartItem;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main_menu_type_three);
        getActionBar().setDisplayHomeAsUpEnabled(false);
        homeTab = (TextView) findViewById(R.id.tab_home);
        categoriesTab = (TextView) findViewById(R.id.tab_categories);
        homeTab.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showTab(homeFragment, categoriesFragment);
            }
        });
        categoriesTab.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showTab(categoriesFragment, homeFragment);
                categoriesFragment.onPageSelected();
            }
        });
        homeFragment = new HomeFragment();
        categoriesFragment = new CategoriesFragment();
        getFragmentManager().beginTransaction()
                .add(R.id.main_tab_container, homeFragment)
                .add(R.id.main_tab_container, categoriesFragment)
                .commit();
        showTab(homeFragment, categoriesFragment);
    }

    private void showTab(Fragment shown, Fragment hidden) {
        getFragmentManager().beginTransaction().show(shown).hide(hidden).commit();
        int themeColor = utility.getThemeColor();
        homeTab.setTextColor(shown == homeFragment ? themeColor : getResources().getColor(R.color.light_gray_text_color));
        categoriesTab.setTextColor(shown == categoriesFragment ? themeColor : getResources().getColor(R.color.light_gray_text_color));
    }

    @Override
    protected void onServiceConnected(ComponentName name, IBinder service) {
    }

    /** A screen opened from here may have changed the cart. */
    @Override
    protected void onResume() {
        super.onResume();
        updateCartCount();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        super.onCreateOptionsMenu(menu);
        // No search or grid/list screen hangs off the launcher; it keeps the cart.
        menu.removeItem(R.id.action_search);
        menu.removeItem(R.id.action_product_grid_list_view);
        cartItem = menu.findItem(R.id.action_cart_price_view);
        updateCartCount();
        return true;
    }

    @Override
    public void updateCartCount() {
        int count = 0;
        for (ShoppingCartItem item : CategoryCache.getInstance(this).getCartItems()) {
            count += item.getQuantity();
        }
        if (cartItem != null) {
            cartItem.setTitle(getString(R.string.cart_count, count));
        }
    }
}
