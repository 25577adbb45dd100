/*
 * Shows product campaign rows of title, brand picture and cover image, and lets each row be marked
 * or unmarked as a favourite. onBindViewHolder fills a reused ViewHolder from the shared list and
 * forwards row taps to the fragment listener. The favourite button tells the listener, then
 * setFavoriteStatus picks the favourite or un-favourite endpoint from the item's current flag and
 * sends an authenticated PUT. On an "ok" reply the flag is flipped, passed to App, and shown on
 * the icon; the row itself stays in the list.
 */
package adapter;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.loopj.android.http.JsonHttpResponseHandler;

import cz.msebera.android.httpclient.Header;

import java.util.List;

import layout.ProductFragment;

import net.alvavex.try_me.Application;
import net.alvavex.try_me.R;
import net.alvavex.try_me.model.ProductContent;
import net.alvavex.try_me.shared.App;
import net.alvavex.try_me.shared.User;
import net.alvavex.try_me.utils.TryMeRestClient;
import net.alvavex.try_me.utils.Utils;

import org.json.JSONException;
import org.json.JSONObject;

public class ProductRecyclerViewAdapter extends RecyclerView.Adapter<ProductRecyclerViewAdapter.ViewHolder> {

    /**
     * Held by reference, not copied; the adapter reads it but never changes its size.
     */
    private final List<ProductContent.ProductItem> productItems;
    /**
     * Row taps are forwarded only when this is non-null.
     */
    private final ProductFragment.ProductFragmentListener productFragmentListener;

    Context mContext;
    Application mApplication;

    User user;
    Utils utils;

    public ProductRecyclerViewAdapter(Context context, List<ProductContent.ProductItem> items, ProductFragment.ProductFragmentListener listener) {

        productItems = items;
        productFragmentListener = listener;

        mContext = context;
        // Cast to the app's own Application class; a different application class throws
        // ClassCastException here.
        mApplication = (Application) context.getApplicationContext();
        // User supplies the token sent with each request; Utils shows toasts and handles failed
        // requests.
        user = new User(mContext);
        utils = new Utils(mContext);

    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {

        View v = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.fragment_product, parent, false);
        return new ViewHolder(v);

    }

    @Override
    public void onBindViewHolder(final ViewHolder holder, int position) {

        // Set on every bind because holders are reused; the click handlers read this field, not
        // the position, so they act on the item now shown.
        holder.productItem = productItems.get(position);
        holder.textProductTitle.setText(productItems.get(position).getTitle());

        Glide.with(mContext.getApplicationContext()).load(productItems.get(position).getBrandPictureURL()).into(holder.imageBrand);
        Glide.with(mContext.getApplicationContext()).load(productItems.get(position).getCoverURL()).into(holder.imageCover);

        // Both branches set the icon, since a recycled holder still shows the previous item's
        // icon.
        if(productItems.get(position).isFavorite()) {
            holder.btnFavorite.setBackgroundResource(R.drawable.icon_favorite);
        }
        else
        {
            holder.btnFavorite.setBackgroundResource(R.drawable.icon_unfavorite);
        }


        // Each bind sets a fresh listener; it reads holder.productItem at tap time, so it reports
        // the item bound at that moment.
        holder.productView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                if (null != productFragmentListener) {

                    // Notify the active callbacks interface (the activity, if the
                    // fragment is attached to one) that a product voucher have been selected.
                    productFragmentListener.onClickProductItem(holder.productItem);

                }

            }
        });

    }

    @Override
    public int getItemCount() {
        return productItems.size();
    }

    public class ViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {

        public final View productView;
        public final TextView textProductTitle;
        public final ImageView imageBrand;
        public final ImageView imageCover;

        private Button btnFavorite;
        private Button btnShare;

        public ProductContent.ProductItem productItem;

        public ViewHolder(View view) {

            super(view);

            productView = view;
            textProductTitle = (TextView) view.findViewById(R.id.text_product_list_title);
            imageBrand = (ImageView) view.findViewById(R.id.img_product_list_brand);
            imageCover = (ImageView) view.findViewById(R.id.img_product_list_cover);

            btnFavorite = (Button) view.findViewById(R.id.button_list_favorite);
            btnFavorite.setOnClickListener(this);

            btnShare = (Button) view.findViewById(R.id.button_list_share);
            btnShare.setOnClickListener(this);

        }

        @Override
        public String toString() { return super.toString() + " '" + textProductTitle.getText() + "'"; }

        @Override
        public void onClick(View v) {

            int id = v.getId();
            if (id == R.id.button_list_favorite) {

                // The listener is called before the request is sent, so it hears of the tap
                // whatever the server later answers.
                productFragmentListener.onClickFavoriteProductItem(productItem);

                setFavoriteStatus();

            };

        }

        private void setFavoriteStatus() {

            // The answer acts on the item tapped, kept here, as the holder may show another item
            // by the time it comes.
            final ProductContent.ProductItem item = productItem;
            // The state the request is sent from, which its answer turns over.
            final boolean wasFavorite = item.isFavorite();
            String serviceURL = "";
            // The endpoint follows the flag at tap time: a favourite item with object id "abc"
            // goes to "v1.4/account/un-favorite-campaign/abc", a non-favourite one to
            // "v1.4/account/favorite-campaign/abc". The flag itself changes only when an "ok"
            // answer arrives.
            if (productItem.isFavorite())
                serviceURL = "account/un-favorite-campaign/";
            else
                serviceURL = "account/favorite-campaign/";

            serviceURL = serviceURL.concat(productItem.getObjectID());

            TryMeRestClient.put("v1.4/" + serviceURL, null, user.getToken(), new JsonHttpResponseHandler() {

                @Override
                public void onSuccess(int statusCode, Header[] headers, JSONObject response) {

                    super.onSuccess(statusCode, headers, response);

                    try {

                        String status = response.getString("status");
                        // Only an exact "ok" counts as success; any other status shows the
                        // server's "message" text and leaves the flag and icon as they were.
                        if (status.equals("ok")) {

                            boolean newStatus;
                            // The new state is the opposite of the one the request was sent from,
                            // so a second tap sent before this answer ends the same way. The icon
                            // matches it while this holder still shows the item.
                            if (wasFavorite){
                                newStatus = false;
                                if (productItem == item)
                                    btnFavorite.setBackgroundResource(R.drawable.icon_unfavorite);
                            } else {
                                newStatus = true;
                                if (productItem == item)
                                    btnFavorite.setBackgroundResource(R.drawable.icon_favorite);
                            }

                            // update user selection
                            item.setIsFavorite(newStatus);
                            // Besides the in-memory item, the new flag and object id go to App's
                            // setCampaignFavorite; the row is neither removed nor re-notified.
                            new App(mContext).setCampaignFavorite(item.getObjectID(), newStatus);


                        } else {

                            utils.showToastLongMessage(response.getString("message"));

                        }

                    } catch (JSONException e) {
                        // Reached when "status" is missing, or "message" is missing from a non-ok
                        // reply; the flag and icon stay as they were.
                        e.printStackTrace();
                        utils.showToastLongMessage(R.string.cannot_connect_server);
                    }

                }

                @Override
                public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
                    super.onFailure(statusCode, headers, throwable, errorResponse);

                    // Failed requests leave the item and its icon unchanged; reporting is left to
                    // Utils.
                    utils.setFailureResponse(statusCode, headers, throwable, errorResponse);

                }
            });

        }

    }

}
