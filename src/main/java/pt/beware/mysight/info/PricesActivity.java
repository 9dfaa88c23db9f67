/*
 * Shows one InfoPricesItem per Pricing, stacked inside a LinearLayout. Cached prices are used
 * directly; if there are none, a bolts Task fetches them and its continuation hands the result to
 * gotPrices or the failure to error. Both switch to the UI thread before calling fillList. The
 * adapter is used only to build the views, which are added straight to the layout.
 */
package pt.beware.mysight.info;

import android.content.Context;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import bolts.Continuation;
import bolts.Task;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import pt.beware.mysight.MySightActivity;
import pt.beware.mysight.R;
import pt.beware.mysight.services.Pricing;

public class PricesActivity extends MySightActivity implements Pricing.PricesHandler {


    private ListView listView;
    private LinearLayout layoutView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.info_prices);
        // The view with android.R.id.list is cast to LinearLayout, so the layout must declare that
        // id on a LinearLayout.
        layoutView = (LinearLayout) findViewById(android.R.id.list);

        ArrayList<Pricing> cachedPrices = Pricing.getCachedPrices();
        if (cachedPrices == null) {
            // The continuation may run on whichever thread finishes the fetch, which is why both
            // handlers post their work to the UI thread.
            Pricing.fetchPricesTask().continueWith(new Continuation<Collection<Pricing>, Void>() {
                        @Override
                        public Void then(Task<Collection<Pricing>> task) throws Exception {
                            if (task.getError() != null) {
                                error(task.getError());
                            } else {
                                gotPrices(task.getResult());
                            }
                            return null;
                        }
                    }
            );
        } else {
            fillList(cachedPrices);
        }
    }

    @Override
    public void gotPrices(final Collection<Pricing> pricing) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // Copies the collection into a list, because the adapter needs indexed access.
                fillList(new ArrayList<Pricing>(pricing));
            }
        });
    }

    /**
     * Adds one view for each adapter position, passing no convertView so every view is new.
     * Because getCount is at least 1, an empty list still adds a single "No data" row.
     */
    private void fillList(List<Pricing> pricing) {
        PricesAdapter pricesAdapter = new PricesAdapter(this, pricing);

        for (int i = 0; i < pricesAdapter.getCount(); i++)
            layoutView.addView(pricesAdapter.getView(i, null, null));
    }

    @Override
    public void error(Exception e) {
        // Reached from the fetch's background thread, like gotPrices.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // An empty list makes the adapter draw its "No data" placeholder, so a failed
                // fetch looks the same as having no prices.
                fillList(new ArrayList<Pricing>());
            }
        });
    }


    private class PricesAdapter extends ArrayAdapter<Pricing> {

        public PricesAdapter(final Context context, final List<Pricing> objects) {
            super(context, 0, objects);
            getLayoutInflater();
        }

        @Override
        public int getCount() {
            // Reports at least one row so the placeholder has a position. For example, 0 prices
            // gives a count of 1, and 3 prices gives 3.
            return Math.max(super.getCount(), 1);
        }

        @Override
        public View getView(final int position, @Nullable View convertView, @Nullable final ViewGroup parent) {

            View view;

            // Tests the real item count, not the padded one, to decide whether this row is the
            // placeholder.
            if (super.getCount() == 0) {
                TextView textView = new TextView(getContext());
                view = textView;
                textView.setText("No data");
            } else {

                InfoPricesItem itemView;
                if (convertView == null) {
                    itemView = new InfoPricesItem(getContext());
                } else {
                    // The cast assumes that any reused view came from the non-empty branch of this
                    // adapter.
                    itemView = (InfoPricesItem) convertView;
                }

                final Pricing item = getItem(position);
                itemView.setup(item);
                view = itemView;

            }

            return view;
        }


    }
}
