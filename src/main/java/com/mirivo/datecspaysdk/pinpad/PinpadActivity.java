/*
 * Hosts three fragments in one container, a payment pad, a transaction menu and an info screen,
 * and switches between them from a bottom navigation bar by hiding the shown one and showing the
 * chosen one. onCreate reads the amount to pay and the close-after flag from the launching intent,
 * adds all three fragments and records the payment pad as active. The navigation listener relies
 * on mActiveFragment naming the visible fragment, so each switch updates it right after
 * committing.
 */
package com.mirivo.datecspaysdk.pinpad;

import android.content.Context;
import android.content.res.Configuration;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

import com.mirivo.datecspaysdk.R;
import com.google.android.material.bottomnavigation.BottomNavigationView;

public class PinpadActivity extends AppCompatActivity {

    /**
     * Read from the intent in onCreate and true when the extra is absent. It is static, so the
     * value outlives this instance.
     */
    public static boolean mCloseAfter;
    public static FragmentManager mFragmentManager;
    /**
     * The fragment shown in the container, which the next navigation switch hides.
     */
    public static Fragment mActiveFragment;
    public BottomNavigationView navigationMenu;
    /**
     * Amount in hundredths from the intent, 0 when absent, handed to PaymentsFragment.
     */
    public int amount_to_pay;
    /**
     * Title captured in onCreate and put back by onBackPressed.
     */
    private CharSequence mOldFuckingTitle;
    private Fragment mDemoFragment;
    private Fragment mInformationFragment;
    private Fragment mMenuFragment;

    private final BottomNavigationView.OnNavigationItemSelectedListener mOnNavigationItemSelectedListener
            = new BottomNavigationView.OnNavigationItemSelectedListener() {

        @Override
        public boolean onNavigationItemSelected(@NonNull MenuItem item) {
            // Returning true marks the item as selected in the bar. An unknown id returns false
            // and leaves the fragments as they are.
            int itemId = item.getItemId();
            if (itemId == R.id.navigation_demo) {
                mFragmentManager.beginTransaction().hide(mActiveFragment)
                        .show(mDemoFragment).commit();

                mActiveFragment = mDemoFragment;
                return true;
            }
            if (itemId == R.id.navigation_menu) {
                mFragmentManager.beginTransaction().hide(mActiveFragment)
                        .show(mMenuFragment).commit();

                mActiveFragment = mMenuFragment;
                return true;
            }
            if (itemId == R.id.navigation_info) {
                mFragmentManager.beginTransaction().hide(mActiveFragment)
                        .show(mInformationFragment).commit();

                mActiveFragment = mInformationFragment;
                return true;
            }
            return false;
        }
    };

    @Override
    public void onBackPressed() {
        // super runs first and may pop a back-stack entry or finish the activity. The bar is then
        // made visible and the title restored in either case.
        super.onBackPressed();

        navigationMenu.setVisibility(View.VISIBLE);
        setTitle(mOldFuckingTitle);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The extra keys come from string resources, so callers must build their intent with the
        // same resource strings.
        amount_to_pay = getIntent().getIntExtra(getString(R.string.EXTRA_AMOUNT_TO_PAY), 0);
        mCloseAfter = getIntent().getBooleanExtra(getString(R.string.EXTRA_CLOSE_AFTER_TRANSACTION), true);

        Context applicationContext = getApplicationContext();
        Configuration conf = applicationContext.getResources().getConfiguration();
        // Copies the application configuration onto the base context's resources before
        // setContentView, so the layout inflates with it.
        getBaseContext().getResources().updateConfiguration(conf, getBaseContext().getResources().getDisplayMetrics());

        setContentView(R.layout.pinpad_activity);

        mOldFuckingTitle = getTitle();

        mDemoFragment = new PaymentsFragment(amount_to_pay);
        mInformationFragment = new PinpadInfoFragment();
        mMenuFragment = new TransactionMenuFrag();

        mFragmentManager = getSupportFragmentManager();
        // Menu and info are added hidden, and payments is added last and visible.
        // mActiveFragment below must match the visible one.
        mFragmentManager.beginTransaction().add(R.id.container, mMenuFragment).hide(mMenuFragment).commit();
        mFragmentManager.beginTransaction().add(R.id.container, mInformationFragment).hide(mInformationFragment).commit();
        mFragmentManager.beginTransaction().add(R.id.container, mDemoFragment).commit();
        mActiveFragment = mDemoFragment;
        navigationMenu = findViewById(R.id.navigation);
        navigationMenu.setOnNavigationItemSelectedListener(mOnNavigationItemSelectedListener);
    }
}
