/*
 * Shows the user's favourite campaign items as rows of title, brand picture and cover image, and
 * lets a row be taken off the favourites. onBindViewHolder fills a reused ViewHolder from the
 * shared item list and forwards row taps to the fragment listener. The favourite button first
 * tells the listener, then sends an authenticated PUT to the un-favourite endpoint. On an "ok"
 * reply the item's flag is cleared, the change is passed to App, and the item is removed from the
 * same list getItemCount reads, with notifyItemRemoved keeping the RecyclerView in step.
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

import layout.FavoriteFragment;

import net.alvavex.try_me.R;
import net.alvavex.try_me.model.FavoriteContent;
import net.alvavex.try_me.shared.App;
import net.alvavex.try_me.shared.User;
import net.alvavex.try_me.utils.TryMeRestClient;
import net.alvavex.try_me.utils.Utils;

import org.json.JSONException;
import org.json.JSONObject;

public class FavoriteRecyclerViewAdapter extends RecyclerView.Adapter<FavoriteRecyclerViewAdapter.ViewHolder> {

    /**
     * Held by reference, not copied, so removals made here change the caller's list as well.
     */
    private final List<FavoriteContent.FavoriteItem> favoriteItems;
    private final FavoriteFragment.FavoriteFragmentListener favoriteFragmentListener;
    Context mContext;

    User user;
    Utils utils;

    public FavoriteRecyclerViewAdapter(Context context, List<FavoriteContent.FavoriteItem> items, FavoriteFragment.FavoriteFragmentListener listener) {

        favoriteItems = items;
        favoriteFragmentListener = listener;
        mContext = context;
        // User supplies the token sent with each un-favourite request; Utils shows toasts and
        // handles failed requests.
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
        holder.favoriteItem = favoriteItems.get(position);
        holder.textProductTitle.setText(favoriteItems.get(position).getTitle());

        Glide.with(mContext.getApplicationContext()).load(favoriteItems.get(position).getBrandPictureURL()).into(holder.imageBrand);
        Glide.with(mContext.getApplicationContext()).load(favoriteItems.get(position).getCoverURL()).into(holder.imageCover);

        // Both branches set the icon, since a recycled holder still shows the previous item's
        // icon.
        if(favoriteItems.get(position).isFavorite()) {
            holder.btnFavorite.setBackgroundResource(R.drawable.icon_favorite);
        }
        else
        {
            holder.btnFavorite.setBackgroundResource(R.drawable.icon_unfavorite);
        }

        // Each bind sets a fresh listener; it reads holder.favoriteItem at tap time, so a later
        // rebind changes which item is reported.
        holder.productView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                if (null != favoriteFragmentListener) {

                    // Notify the active callbacks interface (the activity, if the
                    // fragment is attached to one) that a product voucher have been selected.
                    favoriteFragmentListener.onClickFavoriteItem(holder.favoriteItem);

                }

            }
        });

    }

    @Override
    public int getItemCount() { return favoriteItems.size(); }

    public class ViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {

        public final View productView;
        public final TextView textProductTitle;
        public final ImageView imageBrand;
        public final ImageView imageCover;

        private Button btnFavorite;
        private Button btnShare;

        public FavoriteContent.FavoriteItem favoriteItem;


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
                favoriteFragmentListener.onClickUnfavorite(favoriteItem);

                setUnfavorite();

            };

        }

        private void setUnfavorite() {

            // The answer acts on the item tapped, kept here, as the holder may show another item
            // by the time it comes.
            final FavoriteContent.FavoriteItem item = favoriteItem;
            // For an object id "abc" the request path becomes
            // "v1.4/account/un-favorite-campaign/abc".
            String serviceURL = "account/un-favorite-campaign/";
            serviceURL = serviceURL.concat(favoriteItem.getObjectID());

            TryMeRestClient.put("v1.4/" + serviceURL, null, user.getToken(), new JsonHttpResponseHandler() {

                @Override
                public void onSuccess(int statusCode, Header[] headers, JSONObject response) {

                    super.onSuccess(statusCode, headers, response);

                    try {

                        String status = response.getString("status");
                        // Only an exact "ok" counts as success; any other status shows the
                        // server's "message" text and changes nothing.
                        if (status.equals("ok")) {

                            boolean newStatus = false;

                            // Reference comparison: the icon is changed only if this holder still
                            // shows the very item that was tapped.
                            if (favoriteItem == item)
                                btnFavorite.setBackgroundResource(R.drawable.icon_unfavorite);

                            // update user selection
                            item.setIsFavorite(newStatus);
                            new App(mContext).setCampaignFavorite(item.getObjectID(), newStatus);

                            // The position is looked up when the response arrives, not at click
                            // time, because earlier removals may have shifted this row.
                            int position = favoriteItems.indexOf(item);
                            // Remove the product, unless it is already gone from the list
                            if (position != RecyclerView.NO_POSITION) {
                                // indexOf returns -1 for a missing item, the same value as
                                // NO_POSITION, so a repeated answer for an item already removed
                                // does nothing.
                                favoriteItems.remove(position);
                                // Called after the removal so the count is already one lower when
                                // RecyclerView animates the row out.
                                notifyItemRemoved(position);
                            }

                        } else {

                            utils.showToastLongMessage(response.getString("message"));

                        }

                    } catch (JSONException e) {
                        // Reached when "status" is missing, or "message" is missing from a non-ok
                        // reply; the item and list stay as they were.
                        e.printStackTrace();
                        utils.showToastLongMessage(R.string.cannot_connect_server);
                    }

                }

                @Override
                public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
                    super.onFailure(statusCode, headers, throwable, errorResponse);

                    // Failed requests leave the item, its icon and the list unchanged; reporting
                    // is left to Utils.
                    utils.setFailureResponse(statusCode, headers, throwable, errorResponse);

                }
            });

        }

    }

}
