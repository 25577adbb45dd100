/*
 * Shows the user's favorite campaigns in a list the user can pull to refresh. The list is built
 * from the campaign JSON string that App.getCampaign returns, with no network call. onCreateView
 * binds the views and creates the adapter over FavoriteContent.ITEMS. onStart notifies the host
 * and calls loadData, and the refresh gesture also calls loadData. loadData clears the content,
 * parses every campaign, keeps those whose is_favorite is true, refreshes the adapter, reports the
 * content to the host, and switches between the list and a no-favorites message. The host activity
 * must implement FavoriteFragmentListener, which onAttach checks and the adapter also receives.
 */
package layout;

import adapter.FavoriteRecyclerViewAdapter;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import butterknife.Bind;
import butterknife.ButterKnife;

import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.util.ArrayList;

import net.alvavex.try_me.Application;
import net.alvavex.try_me.R;
import net.alvavex.try_me.model.FavoriteContent;
import net.alvavex.try_me.model.ProductContent;
import net.alvavex.try_me.shared.App;
import net.alvavex.try_me.utils.Utils;

/**
 * A fragment representing a list of Items.
 * <p/>
 * Activities containing this fragment MUST implement the {@link FavoriteFragmentListener}
 * interface.
 */
public class FavoriteFragment extends Fragment {

    @Bind(R.id.swipe_refresh_layout) SwipeRefreshLayout swipeRefreshLayout;
    @Bind(R.id.list) RecyclerView recyclerView;
    @Bind(R.id.textview_no_item) TextView textViewNoItem;

    /**
     * context holds the host activity, captured in onCreate. Utils and, in loadData, App are built
     * from it.
     */
    private Utils utils;
    private Context context;

    /**
     * loadData clears and refills this object. The adapter is given the static
     * FavoriteContent.ITEMS list, not this instance.
     */
    private FavoriteContent favoriteContent;
    private Tracker tracker;
    private String trackerScreenName = "favorite view";

    private String token;

    private FavoriteRecyclerViewAdapter mFavoriteAdapter;

    private FavoriteFragmentListener favoriteFragmentListener;

    /**
     * The token is stored in the arguments so it survives recreation, and onCreateView reads it
     * back.
     */
    public static FavoriteFragment newInstance(String token) {
        Bundle args = new Bundle();
        FavoriteFragment favoriteFragment = new FavoriteFragment();
        args.putString("token", token);
        favoriteFragment.setArguments(args);
        return favoriteFragment;
    }

    /**
     * Mandatory empty constructor for the fragment manager to instantiate the
     * fragment (e.g. upon screen orientation changes).
     */
    public FavoriteFragment() {
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        context = getActivity();
        utils = new Utils(context);

        // The screen-view hit is sent in onCreate, so it goes out once for each fragment instance,
        // not each time the fragment starts.
        Application application = (Application) getActivity().getApplication();
        tracker = application.getDefaultTracker();
        tracker.setScreenName(trackerScreenName);
        tracker.send(new HitBuilders.ScreenViewBuilder().build());

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_product_list, container, false);
        ButterKnife.bind(this, view);
        token = getArguments().getString("token");

        // Pull to refresh reruns loadData, which reparses the same stored campaign string.
        swipeRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                loadData();
            }
        });

        // The content object and the adapter are made again for each new view.
        // favoriteFragmentListener is already set here, because onAttach runs before onCreateView.
        favoriteContent = new FavoriteContent();
        mFavoriteAdapter = new FavoriteRecyclerViewAdapter(Application.instance.getApplicationContext(),
                FavoriteContent.ITEMS, favoriteFragmentListener);

        recyclerView.setLayoutManager(new LinearLayoutManager(Application.instance.getApplicationContext()));
        recyclerView.setAdapter(mFavoriteAdapter);

        return view;
    }

    @Override
    public void onStart() {
        super.onStart();

        // The host is notified first, and then the list is rebuilt every time the fragment starts.
        favoriteFragmentListener.onStartFavoriteFragment();
        loadData();
    }

    private void loadData() {
        // Clearing first means each start and each refresh rebuilds the list, not adding a second
        // copy of every favorite.
        favoriteContent.clear();
        App app = new App(context);

        JsonParser jsonParser = new JsonParser();
        // getCampaign must return a JSON array string. Any other JSON value makes getAsJsonArray
        // throw before anything is shown.
        JsonArray products = jsonParser.parse(app.getCampaign()).getAsJsonArray();

        swipeRefreshLayout.setRefreshing(true);

        for (int i = 0; i < products.size(); i++) {

            JsonObject product = products.get(i).getAsJsonObject();

            // An item object is made for every campaign, but it is filled and added only when
            // is_favorite is true.
            FavoriteContent.FavoriteItem productItem = new FavoriteContent.FavoriteItem();

            // Every campaign, favorite or not, must have is_favorite. If the key is missing, get
            // returns null and the getAsBoolean call fails, which ends the whole load.
            boolean isFavorite = product.get("is_favorite").getAsBoolean();

            if (isFavorite) {
                // These keys are required on every favorite. A missing one makes get return null
                // and the getter fail, in the same way as is_favorite.
                productItem.setObjectID(product.get("objectId").getAsString());
                productItem.setTitle(product.get("title").getAsString());
                productItem.setCoverURL(product.get("cover_url").getAsString());
                productItem.setPictureURL(product.get("picture_url").getAsString());
                productItem.setDescription(product.get("description").getAsString());
                productItem.setRedeemType(product.get("redeem_type").getAsString());
                productItem.setRedeemStatus(product.get("redeem_status").getAsString());
                // createdAt is an object, and only its sec field is kept, as a long.
                productItem.setCreatedAt(product.get("createdAt")
                        .getAsJsonObject().get("sec").getAsLong());
                productItem.setIsFavorite(product.get("is_favorite").getAsBoolean());
                // The brand picture comes from inside the brand_collection object.
                productItem.setBrandPictureURL(product.get("brand_collection")
                        .getAsJsonObject().get("picture_url").getAsString());

                // An optional list is copied only when the key exists, holds an array, and that
                // array is not empty. Otherwise the item keeps whatever default it has. Each entry
                // must be a string.
                if (product.has("deliveryType") && product.get("deliveryType").isJsonArray()
                        && product.get("deliveryType").getAsJsonArray().size() > 0) {
                    JsonArray deliveryTypes = product.get("deliveryType").getAsJsonArray();
                    ArrayList<String> productDeliveryTypes = new ArrayList<>();
                    for (int deliveryTypeIndex = 0; deliveryTypeIndex < deliveryTypes.size(); deliveryTypeIndex++) {
                        productDeliveryTypes.add(deliveryTypes.get(deliveryTypeIndex).getAsString());
                    }
                    productItem.setDeliveryType(productDeliveryTypes);
                }

                if (product.has("customLocation") && product.get("customLocation").isJsonArray()
                        && product.get("customLocation").getAsJsonArray().size() > 0) {
                    JsonArray customLocations = product.get("customLocation").getAsJsonArray();
                    ArrayList<String> productCustomLocations = new ArrayList<>();
                    for (int customLocationIndex = 0; customLocationIndex < customLocations.size(); customLocationIndex++) {
                        productCustomLocations.add(customLocations.get(customLocationIndex).getAsString());
                    }
                    productItem.setCustomLocation(productCustomLocations);
                }

                // Unlike the optional lists, eventLocation must be present. It may be JSON null,
                // in which case the item's event location is not set.
                if (!product.get("eventLocation").isJsonNull()) {
                    productItem.setEventLocation(product.get("eventLocation").getAsString());
                }


                // Each question needs choice, type and title, and isMultiple is false when it is
                // absent. For example, {type, title, choice: [a, b]} without isMultiple becomes a
                // single-answer question with two choices.
                if (product.has("question") && product.get("question").isJsonArray()
                        && product.get("question").getAsJsonArray().size() > 0) {
                    JsonArray productQuestions = product.get("question").getAsJsonArray();
                    ArrayList<ProductContent.Question> productQuestionDatas = new ArrayList<>();
                    for (int productQuestionIndex = 0; productQuestionIndex < productQuestions.size(); productQuestionIndex++) {
                        JsonObject itemQuestion = productQuestions.get(productQuestionIndex).getAsJsonObject();
                        JsonArray dataChoices = itemQuestion.get("choice").getAsJsonArray();
                        ArrayList<String> choices = new ArrayList<>();
                        for (int choiceIndex = 0; choiceIndex < dataChoices.size(); choiceIndex++) {
                            choices.add(dataChoices.get(choiceIndex).getAsString());
                        }
                        boolean isMultiple = false;
                        if (itemQuestion.has("isMultiple")) {
                            isMultiple = itemQuestion.get("isMultiple").getAsBoolean();
                        }
                        ProductContent.Question question = new ProductContent.Question(
                                itemQuestion.get("type").getAsString(),
                                itemQuestion.get("title").getAsString(),
                                choices,
                                isMultiple
                        );
                        productQuestionDatas.add(question);
                    }
                    productItem.setQuestions(productQuestionDatas);
                }

                // When the demographic's question is not an object, question stays null, but the
                // require flag is still recorded in the Demographic.
                if (product.has("demographic") && product.get("demographic").isJsonObject()) {
                    JsonObject jsonDemographic = product.get("demographic").getAsJsonObject();
                    ProductContent.Question question = null;
                    if (jsonDemographic.get("question").isJsonObject()) {
                        JsonObject demoGraphicQuestion = jsonDemographic.get("question").getAsJsonObject();
                        JsonArray dataChoices = demoGraphicQuestion.get("choice").getAsJsonArray();
                        ArrayList<String> choices = new ArrayList<>();
                        for (int choiceIndex = 0; choiceIndex < dataChoices.size(); choiceIndex++) {
                            choices.add(dataChoices.get(choiceIndex).getAsString());
                        }
                        // A demographic question is always built as single-answer.
                        question = new ProductContent.Question(
                                demoGraphicQuestion.get("type").getAsString(),
                                demoGraphicQuestion.get("title").getAsString(),
                                choices,
                                false
                        );
                    }

                    ProductContent.Demographic demographic = new ProductContent.Demographic(
                            jsonDemographic.get("require").getAsBoolean(),
                            question
                    );
                    productItem.setDemographic(demographic);
                }

                // age and gender are each optional inside conditions and are set separately, so an
                // item can have one without the other.
                if (product.has("conditions") && product.get("conditions").isJsonObject()) {
                    JsonObject jsonConditions = product.get("conditions").getAsJsonObject();

                    if (jsonConditions.has("age") && jsonConditions.get("age").isJsonObject()) {
                        JsonObject jsonAge = jsonConditions.getAsJsonObject("age");
                        // For example, age {require: true, min: 18, max: 30} becomes a required
                        // age condition for 18 to 30. Both bounds must be present and be integers.
                        ProductContent.ConditionAge conditionAge = new ProductContent.ConditionAge(
                                jsonAge.get("require").getAsBoolean(),
                                jsonAge.get("min").getAsInt(),
                                jsonAge.get("max").getAsInt()
                        );
                        productItem.setConditionAge(conditionAge);
                    }

                    if (jsonConditions.has("gender") && jsonConditions.get("gender").isJsonObject()) {
                        JsonObject jsonGender = jsonConditions.getAsJsonObject("gender");
                        ProductContent.ConditionGender conditionGender = new ProductContent.ConditionGender(
                                jsonGender.get("require").getAsBoolean(),
                                jsonGender.get("value").getAsString()
                        );
                        productItem.setConditionGender(conditionGender);
                    }
                }

                // A purchase object needs both isAllowPurchase and message.
                if (product.has("purchase") && product.get("purchase").isJsonObject()) {
                    JsonObject jsonPurchase = product.get("purchase").getAsJsonObject();

                    ProductContent.Purchase purchase = new ProductContent.Purchase(
                            jsonPurchase.get("isAllowPurchase").getAsBoolean(),
                            jsonPurchase.get("message").getAsString()
                    );
                    productItem.setPurchase(purchase);
                }

                // The sponsor flag is set only when isSponsor is present, so items without it keep
                // their default.
                if (product.has("isSponsor")) {
                    productItem.setSponsor(product.get("isSponsor").getAsBoolean());
                }

                favoriteContent.addItem(productItem);

            }

        }

        swipeRefreshLayout.setRefreshing(false);
        // The adapter is notified once, after the whole list has been rebuilt.
        mFavoriteAdapter.notifyDataSetChanged();

        // The host gets the same favoriteContent instance that the next load clears and refills.
        favoriteFragmentListener.onFavoriteFragmentLoaded(favoriteContent);

        // With zero favorites, the message replaces the whole swipe layout. A later onStart reload
        // then shows the list again once favorites exist.
        if (favoriteContent.count() == 0) {
            textViewNoItem.setText(R.string.favorite_no_favorite_campaign);
            textViewNoItem.setVisibility(View.VISIBLE);
            swipeRefreshLayout.setVisibility(View.GONE);
        } else {
            textViewNoItem.setVisibility(View.GONE);
            swipeRefreshLayout.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public void onAttach(Context context) {
        // The activity is cast, and a host that does not implement the interface gets a
        // ClassCastException. Because super.onAttach is in finally, it runs whether or not the
        // cast succeeds.
        try {
            favoriteFragmentListener = (FavoriteFragmentListener) getActivity();
        } catch (ClassCastException e) {
            throw new ClassCastException("Must implement ProductFragmentListener");
        } finally {
            super.onAttach(context);
        }
    }

    @Override
    public void onDetach() {
        // This is cleared before super.onDetach. loadData dereferences it, so a load after detach
        // would fail. The adapter keeps the reference it was given in onCreateView.
        favoriteFragmentListener = null;
        super.onDetach();
    }

    /**
     * The host activity implements this. onStart calls onStartFavoriteFragment, and loadData calls
     * onFavoriteFragmentLoaded after each rebuild. The two click methods are not called in this
     * class, and the listener is handed to the adapter.
     */
    public interface FavoriteFragmentListener {
        void onStartFavoriteFragment();

        void onClickUnfavorite(FavoriteContent.FavoriteItem item);

        void onFavoriteFragmentLoaded(FavoriteContent favoriteContent);

        void onClickFavoriteItem(FavoriteContent.FavoriteItem item);
    }
}
