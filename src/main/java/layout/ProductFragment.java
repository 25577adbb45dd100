/*
 * Shows a pull-to-refresh list of campaigns fetched from the REST endpoint v1.4/campaign/get with
 * the token passed to newInstance. The hosting activity must implement ProductFragmentListener:
 * onAttach casts it, onCreateView hands it to the list adapter, onStart reports each start, and
 * each successful load passes the parsed content to it. loadData runs when the view is created and
 * on every swipe. It turns the response's data array into ProductItem objects in productContent,
 * caches the raw array through App, and redraws the adapter, which is built over the static
 * ProductContent.ITEMS list.
 */
package layout;

import adapter.ProductRecyclerViewAdapter;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import butterknife.Bind;
import butterknife.ButterKnife;

import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.loopj.android.http.JsonHttpResponseHandler;
import com.loopj.android.http.RequestParams;

import cz.msebera.android.httpclient.Header;

import java.util.ArrayList;

import net.alvavex.try_me.Application;
import net.alvavex.try_me.R;
import net.alvavex.try_me.model.ProductContent;
import net.alvavex.try_me.shared.App;
import net.alvavex.try_me.utils.TryMeRestClient;
import net.alvavex.try_me.utils.Utils;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ProductFragment extends Fragment {

    private Application application;
    /**
     * Analytics tracker taken from the Application in onCreate; trackerScreenName is the label for
     * the single screen-view hit sent per onCreate.
     */
    private Tracker tracker;
    private String trackerScreenName = "campaign view";

    /**
     * Filled by ButterKnife.bind in onCreateView, so both are null before the view exists; the
     * response callbacks in loadData use them.
     */
    @Bind(R.id.list) RecyclerView recyclerView;
    @Bind(R.id.swipe_refresh_layout) SwipeRefreshLayout swipeRefreshLayout;

    private ProductRecyclerViewAdapter mProductAdapter;

    /**
     * The hosting activity, set in onAttach and cleared in onDetach; it is passed to the adapter
     * and called from onStart and after each successful load.
     */
    private ProductFragmentListener productFragmentListener;
    private Context context;
    /**
     * Campaign API token, read from the arguments in onCreateView and sent with every request in
     * loadData.
     */
    private String token;
    /**
     * Holds the parsed campaign items; cleared at the start of each successful response and then
     * refilled.
     */
    private ProductContent productContent;
    private Utils utils;

    public ProductFragment() {
    }

    /**
     * Stores the token under the key "token" in the arguments Bundle, which Android keeps when it
     * recreates the fragment, so onCreateView can read it back instead of needing a constructor
     * argument.
     */
    public static  ProductFragment newInstance(String token) {
        Bundle args = new Bundle();
        ProductFragment fragment = new ProductFragment();
        args.putString("token",token);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The activity is kept as the context for Utils and for App in the response handler, so
        // toasts and the campaign cache use it.
        context = getActivity();
        utils = new Utils(context);
        application = (Application)getActivity().getApplication();
        tracker = application.getDefaultTracker();
        // The screen name is set before send so the screen-view hit is recorded under it.
        tracker.setScreenName(trackerScreenName);
        tracker.send(new HitBuilders.ScreenViewBuilder().build());
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_product_list, container, false);
        ButterKnife.bind(this,view);

        // Must be set before loadData at the end of this method sends the first request.
        token = getArguments().getString("token");

        swipeRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                loadData();
            }
        });

        // Set the adapter
        productContent = new ProductContent();
        // The adapter works on the static ProductContent.ITEMS list and receives the listener,
        // which onAttach has already set because attach precedes view creation.
        mProductAdapter = new ProductRecyclerViewAdapter(
                Application.instance.getApplicationContext(),
                ProductContent.ITEMS,
                productFragmentListener);
        recyclerView.setLayoutManager(new LinearLayoutManager(Application.instance.getApplicationContext()));
        recyclerView.setAdapter(mProductAdapter);
        // The first load happens as soon as the view is built; later ones come from the swipe
        // listener above.
        loadData();

        return view;
    }

    @Override
    public void onStart() {
        super.onStart();
        // Tells the activity each time the fragment starts; the listener is already set because
        // onAttach runs before onStart.
        productFragmentListener.onStartProductFragment();
    }

    /**
     * Requests the campaign list asynchronously. The handler's onStart turns the spinner on for
     * both the first load and swipe-triggered loads, and each outcome path turns it off again.
     */
    private void loadData() {
        TryMeRestClient.get("v1.4/campaign/get", new RequestParams(), token, new JsonHttpResponseHandler() {
            @Override
            public void onStart() {
                super.onStart();

                swipeRefreshLayout.setRefreshing(true);
            }

            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                try {
                    // Cleared before the type check, so a response whose data is not an array
                    // leaves an empty list that is still redrawn and reported to the listener.
                    productContent.clear();
                    if(response.get("data") instanceof JSONArray) {
                        // The array is cached through App as JSON text, then that same text is
                        // reparsed with Gson to build the items.
                        String jsonData = response.getJSONArray("data").toString();

                        App app = new App(context);
                        app.setCampaign(jsonData);
                        app.save();

                        JsonParser parser = new JsonParser();
                        JsonArray jsonArray = parser.parse(jsonData).getAsJsonArray();

                        for (int i = 0; i < jsonArray.size(); i++) {
                            JsonObject itemObject = jsonArray.get(i).getAsJsonObject();

                            ProductContent.ProductItem productItem = new ProductContent.ProductItem();

                            productItem.setObjectID(itemObject.get("objectId").getAsString());
                            productItem.setTitle(itemObject.get("title").getAsString());
                            // cover_url and picture_url may be JSON null; the setter is skipped in
                            // that case.
                            if (!itemObject.get("cover_url").isJsonNull()) {
                                productItem.setCoverURL(itemObject.get("cover_url").getAsString());
                            }
                            if (!itemObject.get("picture_url").isJsonNull())
                                productItem.setPictureURL(itemObject.get("picture_url").getAsString());
                            productItem.setDescription(itemObject.get("description").getAsString());
                            productItem.setRedeemType(itemObject.get("redeem_type").getAsString());
                            productItem.setRedeemStatus(itemObject.get("redeem_status").getAsString());
                            // createdAt is used only when it is an object, and its sec field is
                            // read as a long; other forms are ignored.
                            if (!itemObject.get("createdAt").isJsonNull() && itemObject.get("createdAt").isJsonObject()) {
                                productItem.setCreatedAt(itemObject.get("createdAt").getAsJsonObject().get("sec").getAsLong());
                            }
                            productItem.setIsFavorite(itemObject.get("is_favorite").getAsBoolean());
                            // Only the brand_collection's picture_url is kept from that object.
                            if (!itemObject.get("brand_collection").isJsonNull() && itemObject.get("brand_collection").isJsonObject()) {
                                productItem.setBrandPictureURL(itemObject.get("brand_collection").getAsJsonObject().get("picture_url").getAsString());
                            }
                            // Each of the three list fields below is set only when the key exists,
                            // holds an array and that array has at least one element; for example,
                            // deliveryType [] leaves the setter uncalled.
                            if(itemObject.has("deliveryType") && itemObject.get("deliveryType").isJsonArray() && itemObject.get("deliveryType").getAsJsonArray().size() > 0) {
                                JsonArray deliveryTypeJsonArray = itemObject.get("deliveryType").getAsJsonArray();
                                ArrayList<String> deliveryTypeArrayList = new ArrayList<>();

                                for(int indexOfDelivery=0; indexOfDelivery<deliveryTypeJsonArray.size(); indexOfDelivery++) {
                                    deliveryTypeArrayList.add(deliveryTypeJsonArray.get(indexOfDelivery).getAsString());
                                }

                                productItem.setDeliveryType(deliveryTypeArrayList);
                            }

                            if(itemObject.has("customLocation") && itemObject.get("customLocation").isJsonArray() && itemObject.get("customLocation").getAsJsonArray().size() > 0 ) {
                                JsonArray customLocationJsonArray = itemObject.get("customLocation").getAsJsonArray();
                                ArrayList<String> customLocationArrayList = new ArrayList<>();

                                for(int indexOfCustomLocation = 0; indexOfCustomLocation < customLocationJsonArray.size(); indexOfCustomLocation++) {
                                    customLocationArrayList.add(customLocationJsonArray.get(indexOfCustomLocation).getAsString());
                                }

                                productItem.setCustomLocation(customLocationArrayList);
                            }

                            // eventLocation must be present, although its value may be null.
                            if(!itemObject.get("eventLocation").isJsonNull())
                                productItem.setEventLocation(itemObject.get("eventLocation").getAsString());

                            if(itemObject.has("question") && itemObject.get("question").isJsonArray() && itemObject.get("question").getAsJsonArray().size() > 0) {
                                JsonArray questionJsonArray = itemObject.get("question").getAsJsonArray();
                                ArrayList<ProductContent.Question> questionArrayList = new ArrayList<>();

                                for(int indexOfQuestion = 0; indexOfQuestion < questionJsonArray.size(); indexOfQuestion++) {
                                    JsonObject itemQuestionObject = questionJsonArray.get(indexOfQuestion).getAsJsonObject();

                                    // Each question needs a choice array, a type and a title;
                                    // isMultiple is optional and defaults to false.
                                    JsonArray choiceQuestionJsonArray = itemQuestionObject.get("choice").getAsJsonArray();
                                    ArrayList<String> choiceQuestionArrayList = new ArrayList<>();

                                    for(int indexOfChoiceQuestion = 0; indexOfChoiceQuestion < choiceQuestionJsonArray.size(); indexOfChoiceQuestion++) {
                                        choiceQuestionArrayList.add(choiceQuestionJsonArray.get(indexOfChoiceQuestion).getAsString());
                                    }

                                    boolean isMultiple = false;
                                    if(itemQuestionObject.has("isMultiple"))
                                        isMultiple = itemQuestionObject.get("isMultiple").getAsBoolean();

                                    ProductContent.Question question = new ProductContent.Question(
                                            itemQuestionObject.get("type").getAsString(),
                                            itemQuestionObject.get("title").getAsString(),
                                            choiceQuestionArrayList, isMultiple);

                                    questionArrayList.add(question);
                                }

                                productItem.setQuestions(questionArrayList);
                            }

                            if(itemObject.has("demographic") && itemObject.get("demographic").isJsonObject()) {
                                JsonObject itemDemographicObject = itemObject.get("demographic").getAsJsonObject();

                                ProductContent.Question demographicQuestion = null;

                                // If demographic.question is not an object, the Demographic is
                                // still built, with a null question; require is mandatory either
                                // way.
                                if(itemDemographicObject.get("question").isJsonObject()) {
                                    JsonObject questionDemographicObject = itemDemographicObject.get("question").getAsJsonObject();

                                    JsonArray choiceDemographicQuestionJsonArray = questionDemographicObject.get("choice").getAsJsonArray();
                                    ArrayList<String> choiceDemographicQuestionArrayList = new ArrayList<>();

                                    for(int indexOfDemographicQuestion = 0; indexOfDemographicQuestion < choiceDemographicQuestionJsonArray.size(); indexOfDemographicQuestion++) {
                                        choiceDemographicQuestionArrayList.add(choiceDemographicQuestionJsonArray.get(indexOfDemographicQuestion).getAsString());
                                    }

                                    // Demographic questions are built as single-choice, with
                                    // isMultiple fixed to false.
                                    demographicQuestion = new ProductContent.Question(
                                                    questionDemographicObject.get("type").getAsString(),
                                                    questionDemographicObject.get("title").getAsString(),
                                                    choiceDemographicQuestionArrayList, false);
                                }

                                ProductContent.Demographic demographic = new ProductContent.Demographic(
                                        itemDemographicObject.get("require").getAsBoolean(),
                                        demographicQuestion);

                                productItem.setDemographic(demographic);
                            }

                            // Age and gender conditions are each optional within conditions. When
                            // present, age needs require, min and max, and gender needs require
                            // and value.
                            if(itemObject.has("conditions") && itemObject.get("conditions").isJsonObject()) {
                                JsonObject itemConditionsObject = itemObject.get("conditions").getAsJsonObject();

                                if(itemConditionsObject.has("age") && itemConditionsObject.get("age").isJsonObject()) {
                                    JsonObject ageConditionsObject = itemConditionsObject.getAsJsonObject("age");

                                    ProductContent.ConditionAge conditionAge = new ProductContent.ConditionAge(
                                            ageConditionsObject.get("require").getAsBoolean(),
                                            ageConditionsObject.get("min").getAsInt(),
                                            ageConditionsObject.get("max").getAsInt()
                                    );

                                    productItem.setConditionAge(conditionAge);
                                }

                                if(itemConditionsObject.has("gender") && itemConditionsObject.get("gender").isJsonObject()) {
                                    JsonObject genderConditionsObject = itemConditionsObject.getAsJsonObject("gender");

                                    ProductContent.ConditionGender conditionGender = new ProductContent.ConditionGender(
                                            genderConditionsObject.get("require").getAsBoolean(),
                                            genderConditionsObject.get("value").getAsString());

                                    productItem.setConditionGender(conditionGender);
                                }
                            }

                            if(itemObject.has("purchase") && itemObject.get("purchase").isJsonObject()) {
                                JsonObject purchaseObject = itemObject.get("purchase").getAsJsonObject();

                                // When purchase is an object, it must carry both isAllowPurchase
                                // and message.
                                productItem.setPurchase(new ProductContent.Purchase(
                                        purchaseObject.get("isAllowPurchase").getAsBoolean(),
                                        purchaseObject.get("message").getAsString()
                                ));
                            }

                            // isSponsor is read only when the key exists.
                            if(itemObject.has("isSponsor")) {
                                productItem.setSponsor(itemObject.get("isSponsor").getAsBoolean());
                            }

                            productContent.addItem(productItem);
                        }
                    } else {
                        // Any non-array data, such as null or an object, is treated as having no
                        // campaigns.
                        utils.showToastLongMessage(R.string.campaign_no_campaign);
                    }

                    // Runs in both branches, so the adapter reflects the cleared or refilled items
                    // and the spinner stops before the listener is told the load finished.
                    mProductAdapter.notifyDataSetChanged();
                    swipeRefreshLayout.setRefreshing(false);

                    productFragmentListener.onProductFragmentLoaded(productContent);
                } catch ( JSONException | NullPointerException e) {
                    e.printStackTrace();
                    swipeRefreshLayout.setRefreshing(false);
                    utils.showToastLongMessage(R.string.cannot_connect_server);
                }

            }

            @Override
            public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
                super.onFailure(statusCode, headers, throwable, errorResponse);
                swipeRefreshLayout.setRefreshing(false);
                utils.setFailureResponse(statusCode, headers, throwable, errorResponse);
            }
        });
    }


    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        try {
            // The activity is read via getActivity rather than the context argument; a host that
            // does not implement the interface fails here with a clearer message.
            productFragmentListener = (ProductFragmentListener) getActivity();
        } catch (ClassCastException e) {
            throw new ClassCastException("Must implement ProductFragmentListener");
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();

        // Released so the fragment keeps no reference to the activity once detached.
        productFragmentListener = null;
    }

    /**
     * Callbacks the host activity provides: a start notification, item and favorite clicks through
     * the listener given to the adapter, and delivery of each loaded ProductContent.
     */
    public interface ProductFragmentListener {
        void onStartProductFragment();
        void onClickProductItem(ProductContent.ProductItem item);
        void onClickFavoriteProductItem(ProductContent.ProductItem item);
        void onProductFragmentLoaded(ProductContent productContent);
    }

}
