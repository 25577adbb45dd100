/*
 * Hosts the app's main screen: a toolbar, a navigation drawer with a profile header and menu, and
 * a container whose fragment the open* methods swap through FragmentUtils. Fragments call back
 * through the listener interfaces this class implements, and those callbacks set the toolbar
 * title, show or hide the loading overlay and pick the next fragment. Server calls go through
 * TryMeRestClient, mostly with the stored user token, and their handlers update the views when the
 * responses arrive. Shared Application fields (linkCampaignID, linkRefCode, isFromVideoActivity,
 * isOpenInbox and the open-ads-video flag) carry state between this activity's lifecycle methods
 * and the video, ads and info activities it starts.
 */
package net.alvavex.try_me;

import adapter.MenuAdapter;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.annotation.NonNull;
import android.support.v4.view.GravityCompat;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.ActionBarDrawerToggle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import butterknife.Bind;
import butterknife.ButterKnife;
import butterknife.OnClick;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.bumptech.glide.Glide;
import com.facebook.AccessToken;
import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.FacebookSdk;
import com.facebook.login.LoginManager;
import com.facebook.share.Sharer;
import com.facebook.share.model.ShareLinkContent;
import com.facebook.share.widget.ShareDialog;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.loopj.android.http.JsonHttpResponseHandler;
import com.loopj.android.http.RequestParams;

import cz.msebera.android.httpclient.Header;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;

import layout.CodeResultFragment;
import layout.CodeSubmitFragment;
import layout.FavoriteFragment;
import layout.InboxFragment;
import layout.InboxNewsFragment;
import layout.ProductFragment;
import layout.RedeemHistoryFragment;
import layout.RedeemLocationFragment;
import layout.RewardFragment;
import layout.RewardLocationFragment;
import layout.SettingFragment;
import layout.UpdateProfileFragment;

import me.leolin.shortcutbadger.ShortcutBadger;

import net.alvavex.try_me.model.FavoriteContent;
import net.alvavex.try_me.model.HistoryContent;
import net.alvavex.try_me.model.InboxContent;
import net.alvavex.try_me.model.ProductContent;
import net.alvavex.try_me.model.RewardContent;
import net.alvavex.try_me.shared.App;
import net.alvavex.try_me.shared.Setting;
import net.alvavex.try_me.shared.User;
import net.alvavex.try_me.utils.FragmentUtils;
import net.alvavex.try_me.utils.TryMeRestClient;
import net.alvavex.try_me.utils.Utils;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import uk.co.chrisjenx.calligraphy.CalligraphyContextWrapper;

/**
 * Implementing every fragment listener here lets each fragment call its host directly. Many of the
 * callbacks only toggle the loading overlay or set the toolbar title.
 */
public class MainActivity extends AppCompatActivity implements View.OnClickListener, View.OnTouchListener
        , ProductFragment.ProductFragmentListener
        , RedeemHistoryFragment.RedeemHistoryFragmentListener
        , FavoriteFragment.FavoriteFragmentListener
        , CodeSubmitFragment.CodeSubmitFragmentListener
        , RedeemLocationFragment.RedeemLocationFragmentListener
        , CodeResultFragment.CodeResultFragmentListener
        , SettingFragment.SettingFragmentListener
        , UpdateProfileFragment.UpdateProfileFragmentListener
        , InboxFragment.InboxFragmentListener
        , InboxNewsFragment.InboxNewsFragmentListerner
        , RewardFragment.RewardFragmentListener
        , RewardLocationFragment.RewardLocationFragmentListener {
    /**
     * Request codes passed to startActivityForResult and matched in onActivityResult.
     * REQUEST_CAMERA and SELECT_PHOTO lead to processPhoto, OPEN_ADS opens the campaign detail,
     * OPEN_VIDEO does nothing, and OPEN_INFO has no case there.
     */
    private final static int REQUEST_CAMERA = 1001;
    private final static int SELECT_PHOTO = 1002;
    private final static int OPEN_ADS = 2000;
    private final static int OPEN_VIDEO = 2001;
    private final static int OPEN_INFO = 2002;
    /**
     * Pixel length of the shorter side of an uploaded profile photo. processPhoto scales by
     * whichever factor brings the shorter side to this value, which enlarges small images as well
     * as shrinking large ones.
     */
    private final static int PHOTO_SIZE = 200;
    /**
     * Static handle to the live activity. It is set in onCreate and cleared in onDestroy only
     * while it still points at this instance, so an older instance being destroyed cannot wipe a
     * newer one's value.
     */
    public static MainActivity instance = null;
    /**
     * These fields are filled by ButterKnife.bind in onCreate and are null until that call, so
     * nothing that touches them may run before it.
     */
    @Bind(R.id.toolbar)
    Toolbar toolbar;
    @Bind(R.id.toolbar_title)
    TextView toolbarTitle;
    @Bind(R.id.toolbar_right_link)
    TextView toolbarLink;
    @Bind(R.id.loading_overlay)
    RelativeLayout loadingOverlay;
    @Bind(R.id.navigation_drawer)
    DrawerLayout drawerLayout;
    @Bind(R.id.main_layout_block)
    LinearLayout mainLayoutBlock;
    @Bind(R.id.progressBar)
    ProgressBar progressBar;
    @Bind(R.id.img_profile)
    ImageView imageProfile;
    @Bind(R.id.text_profile_title)
    TextView textProfileTitle;
    @Bind(R.id.sidebar_credit_remain)
    TextView sidebarCreditRemain;
    @Bind(R.id.sidebar_reference_code)
    TextView sidebarReferenceCode;
    @Bind(R.id.imageview_icon_edit_profile)
    ImageView imageViewIconEditProfile;
    /**
     * Created in onCreate; onPostCreate and onConfigurationChanged forward to it so the drawer
     * icon follows the drawer's state.
     */
    private ActionBarDrawerToggle actionBarDrawerToggle;
    private Utils mUtils;
    private User mUser;
    private Setting mSetting;
    private FragmentUtils mFragmentUtils;
    /**
     * Reset to 0 by getUnreadCount and raised later, when that method's inbox response arrives.
     */
    private int mCountUnread;
    /**
     * The array order is the order of the sidebar list. The item click handler indexes this array
     * by list position and switches on each entry's name.
     */
    private Menu[] menus; //Menu in navigation drawer
    private View choosePhotoView;
    private MaterialDialog choosePhotoDialog;
    /**
     * Set by the camera or picker branch just before processPhoto, which reads this field and
     * selectPhotoFilename on a background thread.
     */
    private String selectPhotoPath;
    private String selectPhotoFilename;
    /**
     * Written by processPhoto's doInBackground and read by its onPostExecute, which runs after it.
     */
    private byte[] byteArr;
    /**
     * A "TryMe" folder under the external storage root; camera captures are written here.
     */
    private String appDirectory = Environment.getExternalStorageDirectory() + File.separator + "TryMe";
    private FavoriteFragment favoriteFragment;
    private CodeSubmitFragment codeSubmitFragment;
    private RedeemHistoryFragment redeemHistoryFragment;
    private InboxFragment inboxFragment;
    private SettingFragment settingFragment;
    private UpdateProfileFragment updateProfileFragment;
    private ProductFragment productFragment;
    private RewardFragment rewardFragment;
    /**
     * Campaign list, set either by onProductFragmentLoaded or by loadProduct. It is null until one
     * of them runs, and onResume, verifySuccess, submitCouponSuccess and onClickRedeemHistoryItem
     * read it.
     */
    private ProductContent productContent;
    /**
     * The campaign whose ad video was last requested. onActivityResult with OPEN_ADS, and both
     * failure paths of openAdsVideoWithAdsID, open the detail screen for it.
     */
    private ProductContent.ProductItem selectedProductItem;
    private CallbackManager mCallbackManager;
    private ShareDialog mShareDialog;
    private Application application;
    private Tracker mTracker;
    /**
     * Set when the activity starts with link data. The next back press that reaches the default
     * branch opens the campaign list instead of leaving, and then clears the flag.
     */
    private boolean openfromLink;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The layout must be inflated before ButterKnife.bind, because binding finds every view in
        // it.
        setContentView(R.layout.activity_main);
        application = (Application) getApplication();
        mTracker = application.getDefaultTracker();
        // Every use of a bound view field below depends on this call having run.
        ButterKnife.bind(this);

        // Utils, User and Setting each take this activity as their context.
        instance = this;
        mUtils = new Utils(this);
        mUser = new User(this);
        mSetting = new Setting(this);

        // MULTIPLY with white keeps the spinner's drawable colors at their original values
        // wherever they overlap.
        progressBar.getIndeterminateDrawable().setColorFilter(Color.WHITE, PorterDuff.Mode.MULTIPLY);

        // The toolbar must be the support action bar before getSupportActionBar is used on the
        // next lines.
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setHomeButtonEnabled(true);
        getSupportActionBar().setHomeAsUpIndicator(R.drawable.ic_drawer);
        // The toggle links the toolbar's home icon to the drawer. Its overrides refresh the
        // options menu on every open and close.
        actionBarDrawerToggle = new ActionBarDrawerToggle(
                this,                  /* Host activity */
                drawerLayout,         /* DrawerLayout object */
                toolbar,  /* Toolbar hosting the drawer toggle */
                R.string.drawer_open,  /* "open drawer" description for accessibility */
                R.string.drawer_close  /* "close drawer" description for accessibility */
        ) {
            @Override
            public void onDrawerClosed(View drawerView) {
                supportInvalidateOptionsMenu();
            }

            // Opening the drawer reloads the profile from the server, so the credit count in the
            // header is refreshed on each open.
            @Override
            public void onDrawerOpened(View drawerView) {
                supportInvalidateOptionsMenu();
                refreshProfile();
            }

            @Override
            public void onDrawerSlide(View drawerView, float slideOffset) {
                super.onDrawerSlide(drawerView, slideOffset);
            }
        };
        // Set the drawer toggle as the DrawerListener
        drawerLayout.setDrawerListener(actionBarDrawerToggle);

        // Fills the header from the values stored in User before any network response arrives.
        setProfileName();

        String profileURL = mUser.getPictureURL();
        // Glide is given the application context, so the load is not tied to this activity's
        // lifecycle.
        Glide.with(getApplicationContext()).load(profileURL).crossFade().into(imageProfile);
        imageProfile.setOnClickListener(this);
        // The title takes a touch listener, not a click listener, so onTouch handles it; the image
        // and the edit icon go to onClick.
        textProfileTitle.setOnTouchListener(this);
        imageViewIconEditProfile.setOnClickListener(this);

        //Initialize menu for drawer
        menus = new Menu[]{
                new Menu("try_today", R.drawable.icon_trytoday, getString(R.string.menu_try_today)),
                new Menu("campaign", R.drawable.icon_campaign, getString(R.string.menu_campaign)),
                new Menu("reward", R.drawable.icon_reward, getString(R.string.menu_reward)),
                new Menu("favorite", R.drawable.icon_favorite, getString(R.string.menu_favorite)),
                new Menu("inbox", R.drawable.icon_inbox, getString(R.string.menu_inbox)),
                new Menu("redeem", R.drawable.icon_redeem, getString(R.string.menu_redeem)),
                new Menu("setting", R.drawable.icon_setting, getString(R.string.menu_setting)),
                new Menu("help", R.drawable.icon_help, getString(R.string.menu_help)),
                new Menu("logout", R.drawable.icon_logout, getString(R.string.menu_logout))
        };

        // The adapter is built from the same array that the click handler indexes, so a list
        // position always maps to the menu entry shown there.
        MenuAdapter menuAdapter = new MenuAdapter(this, R.layout.sidebar_menu_item, menus);
        ListView sidebarMenu = (ListView) findViewById(R.id.sidebar_menu);
        sidebarMenu.setDivider(null); //Remove divider between listview items
        sidebarMenu.setAdapter(menuAdapter);
        sidebarMenu.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                //Menu
                switch (menus[position].getName()) {
                    // Only this entry closes the drawer here, because openVideoPage does not close
                    // it; each other open* method and logout close it themselves.
                    case "try_today":
                        drawerLayout.closeDrawer(GravityCompat.START);
                        openVideoPage();
                        break;
                    case "campaign":
                        openCampaign();
                        break;
                    case "reward":
                        openReward();
                        break;
                    case "redeem":
                        openRedeem();
                        break;
                    case "favorite":
                        openFavorite();
                        break;
                    case "inbox":
                        openInbox();
                        break;
                    case "setting":
                        openSetting();
                        break;
                    case "help":
                        openHelp();
                        break;
                    case "logout":
                        logout();
                        break;
                }
            }
        });

        // Every open* method swaps fragments through this helper, so it must exist before the
        // first openCampaign or loadProduct result.
        mFragmentUtils = new FragmentUtils(this, R.id.main_container);
        // Registers this activity on the Application object.
        application.mainActivity = this;

        // Sets up mShareDialog, which onClickReferenceCode needs when the user shares the code.
        setShareCodeFacebookDialog();
        getUnreadCount();

        // With no pending link the campaign list opens at once. With a campaign ID, loadProduct
        // fills productContent so that onResume can look the campaign up. A reference code alone
        // skips that: with linkCampaignID "" and linkRefCode "ABC", no list opens, no products
        // load, and openfromLink becomes true.
        if (application.linkCampaignID.equals("") && application.linkRefCode.equals("")) {
            openCampaign();
        } else {
            if (!application.linkCampaignID.equals(""))
                loadProduct();
            openfromLink = true;
        }

    }

    /**
     * Fetches the profile and writes each field that is present and not null into a fresh User,
     * which it then saves. The mUser field is not changed here; only the credit text in the header
     * is updated.
     */
    private void refreshProfile() {
        final User user = new User(MainActivity.this);
        final Utils utils = new Utils(MainActivity.this);
        TryMeRestClient.get("v1.4/account/profile", new RequestParams(), user.getToken(), new JsonHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                try {
                    String status = response.getString("status");
                    String message = response.getString("message");
                    // Any status other than "ok" shows the server's message and changes nothing.
                    if (status.equals("ok")) {
                        String jsonData = response.getJSONObject("data").toString();

                        // The data object is parsed again with Gson so that has and isJsonNull can
                        // guard each optional field.
                        JsonParser parser = new JsonParser();
                        JsonObject data = parser.parse(jsonData).getAsJsonObject();

                        user.setIsLogin(true);
                        if (data.has("first_name") && !data.get("first_name").isJsonNull())
                            user.setFirstname(data.get("first_name").getAsString());
                        if (data.has("last_name") && !data.get("last_name").isJsonNull())
                            user.setLastname(data.get("last_name").getAsString());
                        // Email and address are read without the presence checks used for the
                        // other fields, so the response must carry both.
                        user.setEmail(data.get("email").getAsString());
                        if (data.has("picture_url") && !data.get("picture_url").isJsonNull())
                            user.setPictureURL(data.get("picture_url").getAsString());

                        // The address array is stored as its JSON text.
                        user.setAddressItems(data.get("address").getAsJsonArray().toString());
                        if (data.has("id_card") && !data.get("id_card").isJsonNull())
                            user.setIDCardNo(data.get("id_card").getAsString());
                        if (data.has("phone_number") && !data.get("phone_number").isJsonNull())
                            user.setTelNo(data.get("phone_number").getAsString());

                        if (data.has("gender") && !data.get("gender").isJsonNull())
                            user.setGender(data.get("gender").getAsString());

                        if (data.has("credits") && !data.get("credits").isJsonNull())
                            user.setCredits(data.get("credits").getAsInt());
                        if (data.has("birthday") && !data.get("birthday").isJsonNull())
                            user.setBirthday(data.get("birthday").getAsString());
                        if (data.has("reference_code") && !data.get("reference_code").isJsonNull())
                            user.setReferenceCode(data.get("reference_code").getAsString());
                        if (data.has("referrer") && !data.get("referrer").isJsonNull())
                            user.setReferrer(data.get("referrer").getAsString());

                        user.save();
                        // Setting the credit text sits in its own try block, so a failure there
                        // cannot undo the profile save that came first.
                        try {
                            sidebarCreditRemain.setText(user.getFormatCredits());
                        } catch (Exception ex) {

                        }
                    } else {
                        utils.showToastMessage(message);
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
                super.onFailure(statusCode, headers, throwable, errorResponse);
                // A failed refresh only tells the user; the screen and the stored profile stay.
                utils.setFailureResponse(statusCode, headers, throwable, errorResponse);
            }
        });

    }

    /**
     * The open-video-on-resume flag decides whether this activity stays. When it is set, the other
     * flags choose between opening the try-today video or the inbox, or handling a pending link,
     * before super.onResume runs.
     */
    @Override
    protected void onResume() {
        // Registers this activity as the current one; onPause and onDestroy clear that reference.
        application.setCurrentActivity(this);
        if (application.getOpenVideoOnResume()) {

            // A fresh resume (not back from another activity started here, and ads video allowed)
            // opens the inbox if it is flagged, and otherwise the try-today video. With the test
            // skip flag set, only the inbox can open.
            if (!application.isFromVideoActivity && application.getOpenAdsVideo()) {
                if (!Application.skipOpenVideoForTest) {
                    if (application.isOpenInbox)
                        openInbox();
                    else
                        openVideoPage();
                } else if (application.isOpenInbox) {
                    openInbox();
                }
            } else {
                // Returning from the video, ads, info, picker or share screen lands here. For
                // example, openHelp sets the ads flag to false, so on return this branch resets
                // both flags, and the next fresh resume plays the video again.
                application.isFromVideoActivity = false;
                application.setOpenAdsVideo(true);
                if (application.linkCampaignID.equals("") && application.linkRefCode.equals("")) {
                    if (application.isOpenInbox)
                        openInbox();
                } else {
                    // A campaign link opens that campaign's detail from the list loaded by
                    // loadProduct.
                    if (!application.linkCampaignID.equals("")) {
                        String linkCampaignID = application.linkCampaignID;
                        // Each link value is cleared before it is used, so it is handled only
                        // once.
                        application.linkCampaignID = "";
                        openCampaignDetail(productContent.getByObjectID(linkCampaignID));
                    } else {
                        // A reference-code link opens the profile form with the code filled in.
                        String linkRefCode = application.linkRefCode;
                        application.linkRefCode = "";
                        openUpdateProfile(linkRefCode);
                    }
                }
            }
            super.onResume();
        } else {
            super.onResume();
            finish();
        }
    }

    @Override
    protected void onPause() {
        // Drops the Application's reference to this activity while it is not in the foreground.
        application.clearReference(this);
        super.onPause();
    }

    @Override
    protected void onStop() {
        super.onStop();
    }

    @Override
    protected void onDestroy() {
        // Clears both the Application reference and the static instance, the latter only if it
        // still points here.
        application.clearReference(this);
        if (instance == this)
            instance = null;
        super.onDestroy();
    }

    @Override
    protected void attachBaseContext(Context newBase) {
        // Wraps the base context so Calligraphy can apply its font settings to the views this
        // activity inflates.
        super.attachBaseContext(CalligraphyContextWrapper.wrap(newBase));
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        // Runs after the saved state is restored, so the drawer icon matches whether the drawer
        // was left open.
        actionBarDrawerToggle.syncState();
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        actionBarDrawerToggle.onConfigurationChanged(newConfig);
    }


    /**
     * Handles the profile image, the edit icon and the two buttons inside the photo dialog. The
     * dialog buttons are wired to this method only after the img_profile case has shown the
     * dialog.
     */
    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.btn_choose_from_library:
                choosePhotoDialog.dismiss();
                // Setting isFromVideoActivity makes the resume that follows the picker or camera
                // take onResume's return branch instead of opening the video page.
                application.isFromVideoActivity = true;
                // The pick intent is wrapped in a chooser, so the user picks an app each time; the
                // result comes back as SELECT_PHOTO.
                Intent choosePhotoIntent = new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
                choosePhotoIntent.setType("image/*");
                startActivityForResult(Intent.createChooser(choosePhotoIntent, getString(R.string.choose_photo)), SELECT_PHOTO);
                break;
            case R.id.btn_take_photo:
                choosePhotoDialog.dismiss();
                application.isFromVideoActivity = true;
                // The current time in milliseconds gives each capture a unique ".jpg" name under
                // appDirectory, made here if missing; the camera writes the full image to that file.
                selectPhotoFilename = String.valueOf(System.currentTimeMillis()) + ".jpg";
                selectPhotoPath = appDirectory + File.separator + selectPhotoFilename;
                // mkdirs returns false when the folder already exists, and that case needs nothing
                // further.
                new File(appDirectory).mkdirs();
                File file = new File(selectPhotoPath);
                Intent cameraIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
                // The camera writes to this file URI, so the REQUEST_CAMERA result uses
                // selectPhotoPath rather than the returned intent.
                cameraIntent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(file));
                startActivityForResult(cameraIntent, REQUEST_CAMERA);
                break;
            case R.id.img_profile:
                // A new dialog is built on each tap and replaces choosePhotoDialog, so dismiss in
                // the button cases closes the one on screen.
                choosePhotoView = LayoutInflater.from(this).inflate(R.layout.choose_photo_dialog, null);
                choosePhotoDialog = new MaterialDialog.Builder(this).title(getString(R.string.choose_photo_from_source)).
                        customView(choosePhotoView, false).negativeText(getString(R.string.cancel)).
                        show();
                // The buttons live in the custom view, which is only reachable through the dialog
                // once show has built it.
                Button btnChooseFromLibrary = (Button) choosePhotoDialog.findViewById(R.id.btn_choose_from_library);
                btnChooseFromLibrary.setOnClickListener(this);
                Button btnTakePhoto = (Button) choosePhotoDialog.findViewById(R.id.btn_take_photo);
                btnTakePhoto.setOnClickListener(this);
                break;
            case R.id.imageview_icon_edit_profile:
                openUpdateProfile();
                break;
        }

    }

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        boolean onTouching = false;
        switch (v.getId()) {
            case R.id.text_profile_title:
                onTouching = true;
                openUpdateProfile();
                break;
        }
        return onTouching;
    }


    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Results other than RESULT_OK are ignored, so a cancelled camera or picker leaves the old
        // photo and fields as they were.
        if (resultCode == RESULT_OK) {
            switch (requestCode) {
                case REQUEST_CAMERA:
                    processPhoto();
                    break;
                case SELECT_PHOTO:
                    // Resolves the picked content URI to a file path through the MediaStore DATA
                    // column; processPhoto needs a real file path to decode. Cloud and document
                    // providers leave that column empty: such a photo cannot be uploaded.
                    String[] projection = {MediaStore.Images.Media.DATA};
                    Uri selectedPhotoUri = data.getData();
                    Cursor cursor = getContentResolver().query(selectedPhotoUri,
                            projection, null, null, null);
                    cursor.moveToFirst();
                    int columnIndex = cursor.getColumnIndex(projection[0]);
                    selectPhotoPath = cursor.getString(columnIndex);
                    if (selectPhotoPath == null) {
                        cursor.close();
                        mUtils.showToastMessage(R.string.cannot_upload_photo);
                        break;
                    }
                    // Takes the part after the last '/': "/sdcard/Pictures/cat.png" gives
                    // "cat.png". A path with no '/' gives lastIndexOf -1, so the whole path is
                    // kept.
                    selectPhotoFilename = selectPhotoPath.substring(selectPhotoPath.lastIndexOf("/") + 1);
                    cursor.close();
                    processPhoto();
                    break;
                case OPEN_ADS:
                    // The ad activity finished normally, so the code and redeem screen opens for
                    // the campaign chosen before the ad.
                    openCampaignDetail(selectedProductItem);
                    break;
                // OPEN_VIDEO needs no action here; onResume has already reset the flags by the
                // time this runs.
                case OPEN_VIDEO:
                    break;
            }
        }
    }


    @OnClick(R.id.sidebar_reference_code)
    void onClickReferenceCode() {
        View shareCodeView = LayoutInflater.from(this).inflate(R.layout.dialog_share_code, null);
        final MaterialDialog shareCodeDialog;
        // Final so the button listeners below can capture the value as it was when the dialog
        // opened.
        final String referenceCode = sidebarReferenceCode.getText().toString();
        shareCodeDialog = new MaterialDialog.Builder(this).title(getString(R.string.share_code_dialog_title)).
                customView(shareCodeView, false).
                show();
        Button buttonCopyCode = (Button) shareCodeDialog.findViewById(R.id.button_dialog_copy_code);
        Button buttonShareCode = (Button) shareCodeDialog.findViewById(R.id.button_dialog_share_code);
        Button buttonCloseShareDialog = (Button) shareCodeDialog.findViewById(R.id.button_dialog_close_share_dialog);
        buttonCopyCode.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                shareCodeDialog.dismiss();
                ClipboardManager clipboardManager = (ClipboardManager) getSystemService(Context.CLIPBOARD_SERVICE);
                // "Code" is only the clip's label; the clipboard text is the reference code.
                ClipData clipData = ClipData.newPlainText("Code", referenceCode);
                clipboardManager.setPrimaryClip(clipData);
                mUtils.showToastLongMessage(R.string.share_code_dialog_copy_code_result);
            }
        });
        buttonShareCode.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                shareCodeDialog.dismiss();
                // Marks the trip out to the share screen so that onResume on return takes its
                // return branch and does not open the video page.
                application.isFromVideoActivity = true;
                // Title and description come from resources. Both the image URL and the content
                // URL embed referenceCode as plain query text, so the shared post shows and
                // carries the code.
                ShareLinkContent shareLinkContent = new ShareLinkContent.Builder()
                        .setContentTitle(getString(R.string.facebook_share_title))
                        .setContentDescription(
                                getString(R.string.facebook_share_content_share_reference_code))
                        .setImageUrl(Uri.parse("http://dummyimage.com/600x280/98C222/ffffff.gif&text=" + referenceCode))
                        .setContentUrl(Uri.parse("http://share.example/v1.2/campaign/share-redirect?code=" + referenceCode))
                        .build();
                // Shows the share in FEED mode through the dialog built in
                // setShareCodeFacebookDialog. Its registered callbacks do nothing with the result.
                mShareDialog.show(shareLinkContent, ShareDialog.Mode.FEED);
            }
        });
        buttonCloseShareDialog.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                shareCodeDialog.dismiss();
            }
        });
    }

    @Override
    public void onStartProductFragment() {
        if (toolbar.getVisibility() == View.GONE)
            toolbar.setVisibility(View.VISIBLE);
        setToolbarTitle(getString(R.string.menu_campaign));
    }

    @Override
    public void onProductFragmentLoaded(ProductContent productContent) {
        this.productContent = productContent;
        // The link ID is cleared before use, so a later load of the list cannot replay it.
        if (!application.linkCampaignID.equals("")) {
            String linkCampaignID = application.linkCampaignID;
            application.linkCampaignID = "";
            // The flag makes the resume after the ad activity skip the video page;
            // selectedProductItem is what the detail screen opens after the ad.
            application.isFromVideoActivity = true;
            selectedProductItem = productContent.getByObjectID(linkCampaignID);
            openAdsVideoWithAdsID(linkCampaignID);
        }
    }

    @Override
    public void onClickProductItem(ProductContent.ProductItem productItem) {
        // Sends an analytics event with category "campaign view", action "product", the campaign
        // ID as label and 1 as value.
        sendTracker("campaign view", "product", productItem.getObjectID(), 1);
        application.isFromVideoActivity = true;
        selectedProductItem = productItem;
        openAdsVideoWithAdsID(productItem.getObjectID());
    }

    @Override
    public void onFavoriteFragmentLoaded(FavoriteContent favoriteContent) {

    }

    @Override
    public void onClickFavoriteProductItem(ProductContent.ProductItem productItem) {
        // The value is 0 when isFavorite() is true at the time of the callback, and 1 otherwise.
        sendTracker("campaign view", "heart", productItem.getObjectID(), productItem.isFavorite() ? 0 : 1);
    }

    @Override
    public void onStartFavoriteFragment() {
        if (toolbar.getVisibility() == View.GONE)
            toolbar.setVisibility(View.VISIBLE);
        setToolbarTitle(getString(R.string.menu_favorite));
    }

    @Override
    public void onClickFavoriteItem(FavoriteContent.FavoriteItem favoriteItem) {
        application.isFromVideoActivity = true;
        // A FavoriteItem can be stored here because it is a ProductItem subtype, so the detail
        // screen opened after the ad can use it.
        selectedProductItem = favoriteItem;
        openAdsVideoWithAdsID(favoriteItem.getObjectID());
    }

    @Override
    public void onClickUnfavorite(FavoriteContent.FavoriteItem favoriteItem) {
        sendTracker("favorite view", "heart", favoriteItem.getObjectID(), 0);
    }

    @Override
    public void onStartCodeSubmitFragment(ProductContent.ProductItem productItem) {
        if (toolbar.getVisibility() == View.GONE)
            toolbar.setVisibility(View.VISIBLE);
        setToolbarTitle(productItem.getTitle());
    }

    @Override
    public void onBeginCodeSubmitFragmentLoading() {
        showLoading();
    }

    @Override
    public void onCodeSubmitFragmentLoaded() {
        hideLoading();
    }

    @Override
    public void beforeVerifyRedeem() {
        showLoading();
    }

    @Override
    public void verifySuccess(ProductContent.ProductItem productItem) {
        // Changes only the status in the local list, so the list shows "unused" without a reload;
        // productContent must already be set.
        productContent.updateRedeemStatus(productItem.getObjectID(), "unused");
        hideLoading();
    }

    @Override
    public void verifyFailure(ProductContent.ProductItem productItem) {
        hideLoading();
        openCampaign();
    }

    @Override
    public void beforeSubmitCoupon() {
        showLoading();
    }

    @Override
    public void submitCouponSuccess(ProductContent.ProductItem productItem, String message) {
        hideLoading();
        // Marks the campaign "used" locally, then replaces the screen with the result fragment
        // that shows the server's message.
        productContent.updateRedeemStatus(productItem.getObjectID(), "used");
        CodeResultFragment codeResultFragment = CodeResultFragment.newInstance();
        codeResultFragment.setResultContent(productItem, message);
        mFragmentUtils.setFragment(codeResultFragment);
    }

    @Override
    public void submitCouponFailure(ProductContent.ProductItem productItem) {
        hideLoading();
        openCampaign();
    }

    @Override
    public void cancelUseCoupon(ProductContent.ProductItem productItem) {
        // Only "require_code" campaigns return to the list on cancel; for any other redeem type
        // the current screen stays.
        if (productItem.getRedeemType().equals("require_code")) {
            openCampaign();
        }
    }

    @Override
    public void onLeaveToUpdateData() {
        // The overlay is hidden first, since the fragment may have shown it before it handed over
        // to the profile form.
        hideLoading();
        openUpdateProfile();
    }

    @Override
    public void onCloseECouponResult() {
        openCampaign();
    }

    @Override
    public void onBeginSetRedeemLocationView() {
        setToolbarTitle(getString(R.string.text_redeem_location_title));
    }

    @Override
    public void onBeginSubmitRedeemLocation() {
        showLoading();
    }

    @Override
    public void onSubmitRedeemLocationSuccess(ProductContent.ProductItem productItem) {
        hideLoading();
    }

    @Override
    public void onSubmitRedeemLocationFailure(ProductContent.ProductItem productItem) {
        hideLoading();
        openCampaign();
    }

    @Override
    public void onClickCloseResult() {
        openCampaign();
    }

    @Override
    public void onStartRedeemHistoryFragment() {
        if (toolbar.getVisibility() == View.GONE)
            toolbar.setVisibility(View.VISIBLE);
        setToolbarTitle(getString(R.string.menu_redeem));
    }

    @Override
    public void onClickRedeemHistoryItem(HistoryContent.HistoryItem historyItem) {
        // The flag makes the resume after the ad activity skip the video page. The campaign comes
        // from the loaded list when possible, and otherwise from the server.
        application.isFromVideoActivity = true;
        ProductContent.ProductItem productItem = null;
        // If productContent has not been loaded yet, the campaign is fetched from the server
        // below.
        try {
            productItem = productContent.getByObjectID(historyItem.getObjectID());
        } catch (NullPointerException ex) {
            ex.printStackTrace();
        }
        // A campaign found in the list goes straight to its ad video; selectedProductItem is set
        // first, because the ad failure paths open it.
        if (productItem != null) {
            selectedProductItem = productItem;
            openAdsVideoWithAdsID(productItem.getObjectID());
        } else {
            //Need to get data from server
            TryMeRestClient.get("v1.4/campaigns/" + historyItem.getObjectID(), new RequestParams(), mUser.getToken(), new JsonHttpResponseHandler() {
                @Override
                public void onStart() {
                    super.onStart();
                    // The overlay shown here is hidden in onSuccess's finally block or in
                    // onFailure, so every response removes it.
                    showLoading();
                }

                @Override
                public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                    try {
                        String status = response.getString("status");
                        if (status.equals("ok")) {
                            //We got result
                            ProductContent.ProductItem productItem = new ProductContent.ProductItem();
                            JsonParser parser = new JsonParser();
                            // Required fields are read directly, and a missing one throws from
                            // Gson. The optional arrays and objects below are first checked for
                            // presence and type.
                            JsonObject product = parser.parse(response.getJSONObject("data").toString()).getAsJsonObject();

                            //Set product item from this object
                            productItem.setObjectID(product.get("objectId").getAsString());
                            productItem.setTitle(product.get("title").getAsString());
                            productItem.setCoverURL(product.get("cover_url").getAsString());
                            productItem.setPictureURL(product.get("picture_url").getAsString());
                            productItem.setDescription(product.get("description").getAsString());
                            productItem.setRedeemType(product.get("redeem_type").getAsString());
                            productItem.setRedeemStatus(product.get("redeem_status").getAsString());
                            //Of course we have created date time
                            productItem.setCreatedAt(product.get("createdAt").getAsJsonObject().get("sec").getAsLong());
                            productItem.setIsFavorite(product.get("is_favorite").getAsBoolean());
                            productItem.setBrandPictureURL(product.get("brand_collection").getAsJsonObject().get("picture_url").getAsString());
                            //Check and get Delivery type
                            if (product.has("deliveryType") && product.get("deliveryType").isJsonArray() && product.getAsJsonArray("deliveryType").size() > 0) {
                                // Delivery types, custom locations and questions are set only when
                                // the array is non-empty, so an empty or absent one leaves the
                                // item's default unchanged.
                                JsonArray deliveryTypes = product.get("deliveryType").getAsJsonArray();
                                ArrayList<String> productDeliveryTypes = new ArrayList<>();
                                for (int deliveryTypeIndex = 0; deliveryTypeIndex < deliveryTypes.size(); deliveryTypeIndex++) {
                                    productDeliveryTypes.add(deliveryTypes.get(deliveryTypeIndex).getAsString());
                                }
                                productItem.setDeliveryType(productDeliveryTypes);
                            }
                            //Check and get Custom location
                            if (product.has("customLocation") && product.get("customLocation").isJsonArray() && product.getAsJsonArray("customLocation").size() > 0) {
                                JsonArray customLocations = product.get("customLocation").getAsJsonArray();
                                ArrayList<String> productCustomLocations = new ArrayList<>();
                                for (int customLocationIndex = 0; customLocationIndex < customLocations.size(); customLocationIndex++) {
                                    productCustomLocations.add(customLocations.get(customLocationIndex).getAsString());
                                }
                                productItem.setCustomLocation(productCustomLocations);
                            }
                            // eventLocation is copied only when it is not JSON null.
                            if (!product.get("eventLocation").isJsonNull())
                                productItem.setEventLocation(product.get("eventLocation").getAsString());

                            //Check and get Question from list
                            if (product.has("question") && product.get("question").isJsonArray() && product.getAsJsonArray("question").size() > 0) {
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
                                    // A question without "isMultiple" is treated as single choice.
                                    if (itemQuestion.has("isMultiple")) {
                                        isMultiple = itemQuestion.get("isMultiple").getAsBoolean();
                                    }
                                    ProductContent.Question question = new ProductContent.Question(itemQuestion.get("type").getAsString(), itemQuestion.get("title").getAsString(), choices, isMultiple);
                                    productQuestionDatas.add(question);
                                }
                                productItem.setQuestions(productQuestionDatas);
                            }
                            //Check and set demographic question object
                            if (product.has("demographic") && product.get("demographic").isJsonObject()) {
                                JsonObject jsonDemographic = product.get("demographic").getAsJsonObject();
                                ProductContent.Question question = null;
                                // A demographic whose question is not an object still gets a
                                // Demographic, with a null question and only its require flag.
                                if (jsonDemographic.get("question").isJsonObject()) {
                                    JsonObject demoGraphicQuestion = jsonDemographic.get("question").getAsJsonObject();
                                    JsonArray dataChoices = demoGraphicQuestion.get("choice").getAsJsonArray();
                                    ArrayList<String> choices = new ArrayList<>();
                                    for (int choiceIndex = 0; choiceIndex < dataChoices.size(); choiceIndex++) {
                                        choices.add(dataChoices.get(choiceIndex).getAsString());
                                    }

                                    question = new ProductContent.Question(demoGraphicQuestion.get("type").getAsString(), demoGraphicQuestion.get("title").getAsString(), choices, false);

                                }
                                // Demographic questions are always built as single choice,
                                // whatever the source data says.
                                productItem.setDemographic(new ProductContent.Demographic(jsonDemographic.get("require").getAsBoolean(), question));
                            }

                            //Check and set condition (age and gender)
                            if (product.has("conditions") && product.get("conditions").isJsonObject()) {
                                JsonObject jsonConditions = product.get("conditions").getAsJsonObject();
                                // Age and gender conditions are each applied only when present as
                                // objects, so a campaign can carry either one, both or neither.
                                if (jsonConditions.has("age") && jsonConditions.get("age").isJsonObject()) {
                                    JsonObject jsonAge = jsonConditions.getAsJsonObject("age");
                                    productItem.setConditionAge(new ProductContent.ConditionAge(jsonAge.get("require").getAsBoolean(), jsonAge.get("min").getAsInt(), jsonAge.get("max").getAsInt()));
                                }
                                if (jsonConditions.has("gender") && jsonConditions.get("gender").isJsonObject()) {
                                    JsonObject jsonGender = jsonConditions.getAsJsonObject("gender");
                                    productItem.setConditionGender(new ProductContent.ConditionGender(jsonGender.get("require").getAsBoolean(), jsonGender.get("value").getAsString()));
                                }
                            }

                            if (product.has("purchase") && product.get("purchase").isJsonObject()) {
                                JsonObject jsonPurchase = product.get("purchase").getAsJsonObject();
                                productItem.setPurchase(new ProductContent.Purchase(jsonPurchase.get("isAllowPurchase").getAsBoolean(), jsonPurchase.get("message").getAsString()));
                            }

                            // The fetched item becomes the selection before the ad request,
                            // because that request's failure handlers open selectedProductItem.
                            selectedProductItem = productItem;
                            openAdsVideoWithAdsID(productItem.getObjectID());
                        } else {
                            mUtils.showToastMessage(R.string.cannot_connect_server);
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                        mUtils.showToastMessage(R.string.cannot_connect_server);
                    } finally {
                        // Runs on every path through onSuccess, including JSON errors and a
                        // non-"ok" status, so the overlay never stays up after a response.
                        hideLoading();
                        super.onSuccess(statusCode, headers, response);
                    }
                }

                @Override
                public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
                    // Any failed request hides the overlay and shows the generic cannot-connect
                    // message.
                    hideLoading();
                    mUtils.showToastMessage(R.string.cannot_connect_server);
                    super.onFailure(statusCode, headers, throwable, errorResponse);
                }
            });
        }
    }

    @Override
    public void onStartDeleteRedeemHistory() {
        showLoading();
    }

    @Override
    public void onDeleteRedeemHistorySuccess(int itemCount) {
        hideLoading();
        // An item count of 0 means the list is now empty, so the history fragment stored by
        // openRedeem shows its empty-state text.
        if (itemCount == 0)
            redeemHistoryFragment.showNoRedeemHistoryText(true);
    }

    @Override
    public void onDeleteRedeemHistoryFailure() {
        hideLoading();
    }

    @Override
    public void onSettingFragmentStart() {
        setToolbarTitle(getString(R.string.menu_setting));
    }

    @Override
    public void onStartUpdateProfile() {
        if (toolbar.getVisibility() == View.GONE)
            toolbar.setVisibility(View.VISIBLE);
        setToolbarTitle(getString(R.string.text_update_profile_title));
    }

    @Override
    public void onBeginSubmitUpdateProfile() {
        showLoading();
    }

    @Override
    public void onSubmitUpdateProfileSuccess(User updatedUser) {
        // Replaces the in-memory user with the one the form saved, refreshes the header from it
        // and returns to the previous back-stack entry.
        mUser = updatedUser;
        hideLoading();
        setProfileName();
        getSupportFragmentManager().popBackStack();
    }

    @Override
    public void onSubmitUpdateProfileFailure() {
        hideLoading();
    }

    @Override
    public void onInboxFragmentStart() {
        if (toolbar.getVisibility() == View.GONE)
            toolbar.setVisibility(View.VISIBLE);
        // Opening the inbox resets the app's notification count and clears the launcher icon
        // badge.
        Application.instance.countNotification = 0;
        ShortcutBadger.removeCount(this);
        setToolbarTitle(getString(R.string.menu_inbox));
    }

    @Override
    public void onSelectNewsInboxItem(InboxContent.InboxItem inboxItem) {
        // Clears the pending push action. The news screen is added only when it is not already the
        // current fragment, so a repeated selection does not stack copies.
        application.pushAction = "";
        if (!(mFragmentUtils.getCurrentFragment() instanceof InboxNewsFragment)) {
            InboxNewsFragment inboxNewsFragment = InboxNewsFragment.newInstance(mUser.getToken());
            inboxNewsFragment.setInboxItem(inboxItem);
            mFragmentUtils.setFragment(inboxNewsFragment, true);
        }
    }

    @Override
    public void onStartReceivePointInboxItem() {
        showLoading();
    }

    @Override
    public void onReceivePointInboxItemSuccess(InboxContent.InboxItem inboxItem, String formatPoint) {
        // Updates the point text in both the inbox fragment stored by openInbox and the drawer
        // header.
        inboxFragment.updatePoint(formatPoint);
        sidebarCreditRemain.setText(formatPoint);
        hideLoading();
    }

    @Override
    public void onReceivePointInboxItemFailure(InboxContent.InboxItem inboxItem) {
        hideLoading();
    }

    @Override
    public void onStartResponseFeedbackInboxItem() {
        showLoading();
    }

    @Override
    public void onResponseFeedbackInboxItemSuccess(InboxContent.InboxItem inboxItem) {
        hideLoading();
    }

    @Override
    public void onResponseFeedbackInboxItemFailure(InboxContent.InboxItem inboxItem) {
        hideLoading();
    }

    @Override
    public void onStartDeleteInboxItem() {
        showLoading();
    }

    @Override
    public void onDeleteInboxItemSuccess() {
        hideLoading();
    }

    @Override
    public void onDeleteInboxItemFailure() {
        hideLoading();
    }

    @Override
    public void onStartInboxNewsFragment(InboxContent.InboxItem inboxItem) {
        if (toolbar.getVisibility() == View.GONE)
            toolbar.setVisibility(View.VISIBLE);
        setToolbarTitle(inboxItem.getMessage());
        // Reloads the unread count each time a news item opens.
        getUnreadCount();
    }

    @Override
    public void onStartRewardFragment() {
        if (toolbar.getVisibility() == View.GONE)
            toolbar.setVisibility(View.VISIBLE);
        setToolbarTitle(getString(R.string.menu_reward));
        // The reward screen shows the toolbar's right-hand info link; onStopRewardFragment hides
        // it again and removes its listener.
        toolbarLink.setVisibility(View.VISIBLE);
        toolbarLink.setText(getString(R.string.action_toolbar_right_link_info));
        toolbarLink.setClickable(true);
        toolbarLink.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Turning the ads flag off makes onResume, on return from the info screen, take
                // its return branch, which then turns the flag back on.
                application.setOpenAdsVideo(false);
                Intent intent = new Intent(MainActivity.this, InfoActivity.class);
                intent.putExtra("info", "reward");
                startActivityForResult(intent, OPEN_INFO);
            }
        });
    }

    @Override
    public void onStopRewardFragment() {
        toolbarLink.setVisibility(View.GONE);
        toolbarLink.setClickable(false);
        toolbarLink.setOnClickListener(null);
    }

    @Override
    public void onConfirmUseReward(RewardContent.RewardItem rewardItem) {
        RewardLocationFragment rewardLocationFragment = RewardLocationFragment.newInstance();
        rewardLocationFragment.setRewardItem(rewardItem);
        // Rewards with a delivery type go to the location screen first.
        if (rewardItem.getDeliveryType() != null) {
            mFragmentUtils.setFragment(rewardLocationFragment, true);
        } else {
            // Rewards with no delivery type skip the location screen: submitUseReward runs on the
            // new fragment, with a null location, without showing it.
            rewardLocationFragment.submitUseReward(null);
        }
    }

    @Override
    public void onBeginRewardLocationView() {
        setToolbarTitle(getString(R.string.text_redeem_location_title));
    }

    @Override
    public void onStartSubmitUseCode() {
        showLoading();
    }

    @Override
    public void onSubmitUseCodeSuccess(String formatCredits) {
        sidebarCreditRemain.setText(formatCredits);
        hideLoading();
        openReward();
    }

    @Override
    public void onSubmitUseCodeFailure() {
        hideLoading();
        openReward();
    }

    @Override
    public void onBackPressed() {
        // The back key closes an open drawer first and does nothing else.
        if (drawerLayout.isDrawerOpen(GravityCompat.START)) {
            drawerLayout.closeDrawer(GravityCompat.START);
        } else {
            // On the campaign list (but not the favorites screen) back asks before closing the
            // app. The code and result screens return to the list instead of popping the back
            // stack.
            if ((mFragmentUtils.getCurrentFragment() instanceof ProductFragment) && !(mFragmentUtils.getCurrentFragment() instanceof FavoriteFragment)) {
                new MaterialDialog.Builder(this).
                        title(getString(R.string.confirm_close_app_title)).
                        content(getString(R.string.confirm_close_app_text)).
                        positiveText(getString(R.string.confirm_close_app)).
                        negativeText(getString(R.string.cancel_close_app)).
                        onPositive(new MaterialDialog.SingleButtonCallback() {
                            @Override
                            public void onClick(@NonNull MaterialDialog materialDialog, @NonNull DialogAction dialogAction) {
                                finish();
                            }
                        }).
                        show();
            } else if ((mFragmentUtils.getCurrentFragment() instanceof CodeSubmitFragment) || (mFragmentUtils.getCurrentFragment() instanceof CodeResultFragment)) {
                openCampaign();
            } else {
                hideLoading();
                // The first back press after starting from a link, when it reaches this branch,
                // opens the list instead of leaving, and clears the flag so later presses behave
                // as usual.
                if (openfromLink) {
                    openfromLink = false;
                    openCampaign();
                } else
                    super.onBackPressed();
            }
        }
    }

    public void openCampaign() {
        drawerLayout.closeDrawer(GravityCompat.START);
        // The list is rebuilt when the current fragment is not a ProductFragment, or when it is
        // one but the toolbar title is not the campaign title. The title text therefore serves as
        // a record of which screen is showing.
        if (!(mFragmentUtils.getCurrentFragment() instanceof ProductFragment) || !getToolbarTitle().equals(getString(R.string.menu_campaign))) {
            productFragment = ProductFragment.newInstance(mUser.getToken());
            mFragmentUtils.setFragment(productFragment, true);
        }
    }

    public void openCampaignDetail(ProductContent.ProductItem productItem) {
        CodeSubmitFragment codeSubmitFragment = CodeSubmitFragment.newInstance();
        codeSubmitFragment.setProductContent(productItem);
        mFragmentUtils.setFragment(codeSubmitFragment, true);
    }

    public void openRedeem() {
        drawerLayout.closeDrawer(GravityCompat.START);
        if (!(mFragmentUtils.getCurrentFragment() instanceof RedeemHistoryFragment)) {
            redeemHistoryFragment = RedeemHistoryFragment.newInstance();
            mFragmentUtils.setFragment(redeemHistoryFragment, true);
        }
    }

    public void openFavorite() {
        drawerLayout.closeDrawer(GravityCompat.START);
        if (!(mFragmentUtils.getCurrentFragment() instanceof FavoriteFragment) || !getToolbarTitle().equals(getString(R.string.menu_favorite))) {
            favoriteFragment = FavoriteFragment.newInstance(mUser.getToken());
            mFragmentUtils.setFragment(favoriteFragment, true);
        }
    }

    public void openInbox() {
        drawerLayout.closeDrawer(GravityCompat.START);
        if (!(mFragmentUtils.getCurrentFragment() instanceof InboxFragment)) {
            inboxFragment = InboxFragment.newInstance(mUser.getToken());
            mFragmentUtils.setFragment(inboxFragment, true);
            // The inbox request flag is cleared only when a new inbox fragment is made; if the
            // inbox is already showing, the flag stays set.
            application.isOpenInbox = false;
        }
    }

    public void openSetting() {
        drawerLayout.closeDrawer(GravityCompat.START);
        if (!(mFragmentUtils.getCurrentFragment() instanceof SettingFragment)) {
            settingFragment = SettingFragment.newInstance();
            mFragmentUtils.setFragment(settingFragment, true);
        }
    }

    public void openHelp() {
        drawerLayout.closeDrawer(GravityCompat.START);
        Intent intent = new Intent(this, VideoActivity.class);
        intent.putExtra("isTutorial", true);
        intent.putExtra("openHelp", true);
        intent.putExtra("youtubeID", getString(R.string.help_video_id));
        intent.putExtra("videoDescription", getString(R.string.help_video_description));
        // Turning the ads flag off makes the resume after the help video take onResume's return
        // branch, which restores the flag.
        application.setOpenAdsVideo(false);
        startActivity(intent);
    }

    public void openReward() {
        drawerLayout.closeDrawer(GravityCompat.START);
        if (!(mFragmentUtils.getCurrentFragment() instanceof RewardFragment)) {
            rewardFragment = RewardFragment.newInstance();
            mFragmentUtils.setFragment(rewardFragment, true);
        }
    }

    public void logout() {
        drawerLayout.closeDrawer(GravityCompat.START);
        // Logging out needs confirmation. On confirm it clears the stored user, logs out of
        // Facebook only if a token exists, clears the badge, opens AccountActivity with CLEAR_TOP
        // and finishes this activity.
        new MaterialDialog.Builder(this).
                title(getString(R.string.confirm_logout_title)).
                content(getString(R.string.confirm_logout_message)).
                positiveText(getString(R.string.confirm_logout)).
                negativeText(getString(R.string.cancel_logout)).
                onPositive(new MaterialDialog.SingleButtonCallback() {
                    @Override
                    public void onClick(@NonNull MaterialDialog materialDialog, @NonNull DialogAction dialogAction) {
                        mUser.clearUserData();
                        if (AccessToken.getCurrentAccessToken() != null)
                            LoginManager.getInstance().logOut();
                        Application.instance.countNotification = 0;
                        ShortcutBadger.removeCount(MainActivity.this);
                        Intent intent = new Intent(MainActivity.this, AccountActivity.class);
                        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                        startActivity(intent);
                        finish();
                    }
                }).show();
    }

    public void processPhoto() {
        // Decodes, scales and compresses the photo on a background thread, then uploads the bytes
        // from the UI thread. selectPhotoPath and selectPhotoFilename must be set before the call.
        new AsyncTask<Void, Void, String>() {
            @Override
            protected void onPreExecute() {

            }

            @Override
            protected String doInBackground(Void... params) {

                BitmapFactory.Options options = new BitmapFactory.Options();
                // Decodes the whole file at full size; the options object sets no sampling.
                Bitmap bitmapSource = BitmapFactory.decodeFile(selectPhotoPath, options);
                Bitmap resizeBitmap;
                float factorH = PHOTO_SIZE / (float) bitmapSource.getHeight();
                float factorW = PHOTO_SIZE / (float) bitmapSource.getWidth();
                float factorToUse;
                // The larger factor belongs to the shorter side. For a 4000x3000 photo, factorH =
                // 0.0667 and factorW = 0.05, so 0.0667 is used and the result is 266x200. For a
                // 100x50 image the factor is 4, giving 400x200.
                if (factorH < factorW) {
                    factorToUse = factorW;
                } else {
                    factorToUse = factorH;
                }
                // The final false turns off filtering, so scaling uses the nearest pixel.
                resizeBitmap = Bitmap.createScaledBitmap(bitmapSource, (int) (bitmapSource.getWidth() * factorToUse), (int) (bitmapSource.getHeight() * factorToUse), false);

                ByteArrayOutputStream stream = new ByteArrayOutputStream();
                //Get file extension
                String[] selectPhotoFilenameArray = selectPhotoFilename.split("\\.");
                String ext = selectPhotoFilenameArray[selectPhotoFilenameArray.length - 1];
                // JPEG output uses quality 100; PNG is lossless, so the quality value does not
                // change it.
                switch (ext.toLowerCase()) {
                    case "jpg":
                        resizeBitmap.compress(Bitmap.CompressFormat.JPEG, 100, stream);
                        break;
                    case "jpeg":
                        resizeBitmap.compress(Bitmap.CompressFormat.JPEG, 100, stream);
                        break;
                    case "png":
                        resizeBitmap.compress(Bitmap.CompressFormat.PNG, 100, stream);
                        break;
                    // Any other extension (gif, webp, ...) is sent as a JPEG under a ".jpg" name.
                    default:
                        // For example, "pic.gif" is renamed "pic.gif.jpg", so the upload name
                        // matches the JPEG bytes.
                        selectPhotoFilename += ".jpg";
                        resizeBitmap.compress(Bitmap.CompressFormat.JPEG, 100, stream);
                }

                byteArr = stream.toByteArray();
                return "";
            }

            // Runs on the UI thread and uploads the byteArr that doInBackground has just made.
            @Override
            protected void onPostExecute(String s) {
                //Upload photo to server
                RequestParams requestParam = new RequestParams();
                // Sends the bytes as a multipart part named "file" under the possibly renamed
                // filename.
                requestParam.put("file", new ByteArrayInputStream(byteArr), selectPhotoFilename);
                TryMeRestClient.post("v1.4/account/upload-picture-profile", requestParam, mUser.getToken(), new JsonHttpResponseHandler() {
                    @Override
                    public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                        try {
                            String status = response.getString("status");
                            String message = response.getString("message");
                            // The server's message is shown whatever the status. data is read
                            // before the status check, so a response without data goes to the
                            // catch and shows the upload error.
                            mUtils.showToastMessage(message);
                            JSONObject data = response.getJSONObject("data");
                            if (status.equals("ok")) {
                                // On success the returned URL is loaded into the header image; the
                                // stored User is not updated here.
                                String profileURL = data.getString("url");
                                Glide.with(MainActivity.this.getApplicationContext()).
                                        load(profileURL).
                                        crossFade().
                                        into(imageProfile);
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                            mUtils.showToastMessage(R.string.cannot_upload_photo);
                        }
                    }

                    @Override
                    public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
                        super.onFailure(statusCode, headers, throwable, errorResponse);
                        mUtils.setFailureResponse(statusCode, headers, throwable, errorResponse);
                    }
                });

            }
        }.execute(null, null, null);

    }

    private void showLoading() {
        loadingOverlay.setVisibility(View.VISIBLE);
    }

    private void hideLoading() {
        loadingOverlay.setVisibility(View.GONE);
    }

    private void openUpdateProfile() {
        // An empty string means no reference code is passed to the profile form.
        openUpdateProfile("");
    }

    private void openUpdateProfile(String refCode) {
        drawerLayout.closeDrawer(GravityCompat.START);
        if (!(mFragmentUtils.getCurrentFragment() instanceof UpdateProfileFragment)) {
            // The fragment is created with false and the code; a form that is already showing is
            // left as it is, and refCode is then not applied.
            updateProfileFragment = UpdateProfileFragment.newInstance(false, refCode);
            mFragmentUtils.setFragment(updateProfileFragment, true);
        }
    }

    private void openVideoPage() {
        // Requests a video link without a user token, using the "afterLogin" random query. A
        // success opens VideoActivity as the try-today video.
        TryMeRestClient.get("v1.4/video/get-link?random=afterLogin", new RequestParams(), new JsonHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                try {
                    String status = response.getString("status");
                    if (status.equals("ok")) {
                        JSONObject data = response.getJSONObject("data");
                        String youtubeID = data.getString("id");
                        String videoDescription = data.getString("text");
                        Intent intent = new Intent(MainActivity.this, VideoActivity.class);
                        intent.putExtra("isTutorial", false);
                        intent.putExtra("openHelp", false);
                        intent.putExtra("youtubeID", youtubeID);
                        intent.putExtra("videoDescription", videoDescription);
                        intent.putExtra("isTryToDay", true);
                        // Started for OPEN_VIDEO, whose result onActivityResult ignores.
                        startActivityForResult(intent, OPEN_VIDEO);

                    } else {
                        mUtils.showToastMessage(response.getString("message"));
                    }
                } catch (JSONException e) {
                    mUtils.showToastMessage(R.string.cannot_connect_server);
                }
                super.onSuccess(statusCode, headers, response);
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
                super.onFailure(statusCode, headers, throwable, errorResponse);
                try {
                    // A null errorResponse throws NullPointerException, which the catch turns into
                    // the cannot-connect message. The "Video default not found" message is passed
                    // over silently, and any other message goes to setFailureResponse.
                    if (errorResponse.has("message") && !errorResponse.isNull("message")) {
                        //Show message if incorrect
                        if (!errorResponse.getString("message").equals("Video default not found"))
                            mUtils.setFailureResponse(statusCode, headers, throwable, errorResponse);
                    } else {
                        mUtils.showToastMessage(R.string.cannot_connect_server);
                    }
                } catch (JSONException | NullPointerException e) {
                    mUtils.showToastMessage(R.string.cannot_connect_server);
                }
            }
        });

    }

    private void openAdsVideoWithAdsID(String id) {
        RequestParams params = new RequestParams();
        params.put("campaignId", id);
        // Asks for the ad video of one campaign with the user token. On success AdsActivity
        // receives the video ID, description and videoToken, and its OPEN_ADS result opens the
        // campaign detail.
        TryMeRestClient.get("v1.4/video/get-link", params, mUser.getToken(), new JsonHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                try {
                    String status = response.getString("status");
                    if (status.equals("ok")) {
                        JSONObject data = response.getJSONObject("data");
                        String youtubeID = data.getString("id");
                        String videoDescription = data.getString("text");
                        // This lookup requires "videoToken"; without it the catch shows the
                        // cannot-connect message and no ad opens.
                        String videoToken = data.getString("videoToken");
                        Intent intent = new Intent(MainActivity.this, AdsActivity.class);
                        // CLEAR_TOP removes any activities above an existing AdsActivity in the
                        // task instead of stacking another one on top.
                        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                        intent.putExtra("youtubeID", youtubeID);
                        intent.putExtra("videoToken", videoToken);
                        intent.putExtra("videoDescription", videoDescription);
                        startActivityForResult(intent, OPEN_ADS);

                    } else {
                        mUtils.showToastMessage(response.getString("message"));
                    }
                } catch (JSONException | NullPointerException e) {
                    e.printStackTrace();
                    mUtils.showToastMessage(R.string.cannot_connect_server);
                }
                super.onSuccess(statusCode, headers, response);
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
                // Both failure forms, a plain-text body here and a JSON body below, skip the ad
                // and open the detail screen directly. Callers must set selectedProductItem before
                // calling.
                openCampaignDetail(selectedProductItem);
                super.onFailure(statusCode, headers, responseString, throwable);
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
                openCampaignDetail(selectedProductItem);
                mUtils.setFailureResponse(statusCode, headers, throwable, errorResponse);
                super.onFailure(statusCode, headers, throwable, errorResponse);
            }
        });
    }

    private void openAdsVideo() {
        // Asks for a video link without a campaign ID or token and starts AdsActivity without a
        // videoToken.
        TryMeRestClient.get("v1.4/video/get-link", new RequestParams(), new JsonHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                try {
                    String status = response.getString("status");
                    if (status.equals("ok")) {
                        JSONObject data = response.getJSONObject("data");
                        String youtubeID = data.getString("id");
                        String videoDescription = data.getString("text");
                        Intent intent = new Intent(MainActivity.this, AdsActivity.class);
                        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                        intent.putExtra("youtubeID", youtubeID);
                        intent.putExtra("videoDescription", videoDescription);
                        startActivityForResult(intent, OPEN_ADS);

                    } else {
                        mUtils.showToastMessage(response.getString("message"));
                    }
                } catch (JSONException | NullPointerException e) {
                    mUtils.showToastMessage(R.string.cannot_connect_server);
                }
                super.onSuccess(statusCode, headers, response);
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
                super.onFailure(statusCode, headers, throwable, errorResponse);
                try {
                    // Only the "Video default not found" message leads to the detail screen; any
                    // other error goes to setFailureResponse.
                    if (errorResponse.getString("message").equals("Video default not found")) {
                        //Go to campaign detail instead
                        openCampaignDetail(selectedProductItem);
                    } else {
                        mUtils.setFailureResponse(statusCode, headers, throwable, errorResponse);
                    }
                } catch (JSONException e) {
                    mUtils.showToastMessage(R.string.cannot_connect_server);
                }
            }
        });
    }


    private void setToolbarTitle(String titleText) {
        toolbarTitle.setText(titleText);
    }

    private String getToolbarTitle() {
        // openCampaign and openFavorite compare this text with menu titles to decide whether to
        // rebuild their screen.
        return toolbarTitle.getText().toString();
    }

    private void setProfileName() {
        // Reads the header values from mUser as stored, without a network call.
        String displayName = mUser.getDisplayName();
        textProfileTitle.setText(displayName);
        sidebarReferenceCode.setText(mUser.getReferenceCode());
        sidebarCreditRemain.setText(mUser.getFormatCredits());
    }

    private void sendTracker(String screenName, String action, String label, long value) {
        // The screen name becomes the event category; label and value are passed through
        // unchanged.
        mTracker.send(new HitBuilders.EventBuilder()
                .setCategory(screenName)
                .setAction(action)
                .setLabel(label)
                .setValue(value)
                .build());
    }

    private void setShareCodeFacebookDialog() {
        // The SDK is initialized before the ShareDialog is built, because the dialog relies on it.
        FacebookSdk.sdkInitialize(getApplicationContext());
        mCallbackManager = CallbackManager.Factory.create();
        mShareDialog = new ShareDialog(this);

        // The callbacks are registered with mCallbackManager and take no action on success, cancel
        // or error.
        mShareDialog.registerCallback(
                mCallbackManager,
                new FacebookCallback<Sharer.Result>() {
                    @Override
                    public void onSuccess(Sharer.Result result) {

                    }

                    @Override
                    public void onCancel() {

                    }

                    @Override
                    public void onError(FacebookException error) {

                    }
                });
    }

    private void loadProduct() {
        // A new list is assigned before the request, so productContent is empty, not null, until
        // the response fills it.
        productContent = new ProductContent();
        TryMeRestClient.get("v1.4/campaign/get", new RequestParams(), mUser.getToken(), new JsonHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                try {
                    // data must be an object keyed by campaign ID; any other form, such as an
                    // array, shows the no-campaign message and leaves the list empty.
                    if (response.get("data") instanceof JSONObject) {
                        String jsonData = response.getJSONObject("data").toString();
                        // The raw campaign JSON is stored through App before parsing, so it is
                        // saved even if an entry fails below.
                        App app = new App(MainActivity.this);
                        app.setCampaign(jsonData);
                        app.save();
                        JsonParser parser = new JsonParser();
                        JsonObject products = parser.parse(jsonData).getAsJsonObject();
                        Set<Map.Entry<String, JsonElement>> entrySet = products.entrySet();
                        for (Map.Entry<String, JsonElement> entry : entrySet) {
                            String key = entry.getKey();
                            JsonObject product = products.get(key).getAsJsonObject();
                            ProductContent.ProductItem productItem = new ProductContent.ProductItem();
                            // The map key becomes the campaign's object ID; unlike the
                            // single-campaign fetch, no "objectId" field is read.
                            productItem.setObjectID(key);
                            productItem.setTitle(product.get("title").getAsString());
                            productItem.setCoverURL(product.get("cover_url").getAsString());
                            productItem.setPictureURL(product.get("picture_url").getAsString());
                            productItem.setDescription(product.get("description").getAsString());
                            productItem.setRedeemType(product.get("redeem_type").getAsString());
                            productItem.setRedeemStatus(product.get("redeem_status").getAsString());
                            productItem.setCreatedAt(product.get("createdAt").getAsJsonObject().get("sec").getAsLong());
                            productItem.setIsFavorite(product.get("is_favorite").getAsBoolean());
                            productItem.setBrandPictureURL(product.get("brand_collection").getAsJsonObject().get("picture_url").getAsString());
                            //Check and set Delivery type
                            if (product.get("deliveryType").getAsJsonArray().size() > 0) {
                                // Unlike the single-campaign fetch, deliveryType, customLocation,
                                // eventLocation, question, demographic, conditions and purchase
                                // are read here without presence checks, so each entry must
                                // contain all of them.
                                JsonArray deliveryTypes = product.get("deliveryType").getAsJsonArray();
                                ArrayList<String> productDeliveryTypes = new ArrayList<>();
                                for (int deliveryTypeIndex = 0; deliveryTypeIndex < deliveryTypes.size(); deliveryTypeIndex++) {
                                    productDeliveryTypes.add(deliveryTypes.get(deliveryTypeIndex).getAsString());
                                }
                                productItem.setDeliveryType(productDeliveryTypes);
                            }
                            //Check and set Custom Location
                            if (product.get("customLocation").getAsJsonArray().size() > 0) {
                                JsonArray customLocations = product.get("customLocation").getAsJsonArray();
                                ArrayList<String> productCustomLocations = new ArrayList<>();
                                for (int customLocationIndex = 0; customLocationIndex < customLocations.size(); customLocationIndex++) {
                                    productCustomLocations.add(customLocations.get(customLocationIndex).getAsString());
                                }
                                productItem.setCustomLocation(productCustomLocations);
                            }
                            //Check and set event location
                            if (!product.get("eventLocation").isJsonNull())
                                productItem.setEventLocation(product.get("eventLocation").getAsString());
                            //Check and set Question
                            JsonArray productQuestions = product.get("question").getAsJsonArray();
                            if (productQuestions.size() > 0) {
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
                                    ProductContent.Question question = new ProductContent.Question(itemQuestion.get("type").getAsString(), itemQuestion.get("title").getAsString(), choices, isMultiple);
                                    productQuestionDatas.add(question);
                                }
                                productItem.setQuestions(productQuestionDatas);
                            }

                            //Check and set demographic question object
                            if (product.get("demographic").isJsonObject()) {
                                JsonObject jsonDemographic = product.get("demographic").getAsJsonObject();
                                ProductContent.Question question = null;
                                if (jsonDemographic.get("question").isJsonObject()) {
                                    JsonObject demoGraphicQuestion = jsonDemographic.get("question").getAsJsonObject();
                                    JsonArray dataChoices = demoGraphicQuestion.get("choice").getAsJsonArray();
                                    ArrayList<String> choices = new ArrayList<>();
                                    for (int choiceIndex = 0; choiceIndex < dataChoices.size(); choiceIndex++) {
                                        choices.add(dataChoices.get(choiceIndex).getAsString());
                                    }
                                    question = new ProductContent.Question(demoGraphicQuestion.get("type").getAsString(), demoGraphicQuestion.get("title").getAsString(), choices, false);
                                }
                                productItem.setDemographic(new ProductContent.Demographic(jsonDemographic.get("require").getAsBoolean(), question));
                            }
                            //Check and set Condition
                            if (product.get("conditions").isJsonObject()) {
                                JsonObject jsonConditions = product.get("conditions").getAsJsonObject();
                                // Age and gender are checked only with has, so a present value
                                // must be an object.
                                if (jsonConditions.has("age")) {
                                    JsonObject jsonAge = jsonConditions.getAsJsonObject("age");
                                    productItem.setConditionAge(new ProductContent.ConditionAge(jsonAge.get("require").getAsBoolean(), jsonAge.get("min").getAsInt(), jsonAge.get("max").getAsInt()));
                                }
                                if (jsonConditions.has("gender")) {
                                    JsonObject jsonGender = jsonConditions.getAsJsonObject("gender");
                                    productItem.setConditionGender(new ProductContent.ConditionGender(jsonGender.get("require").getAsBoolean(), jsonGender.get("value").getAsString()));
                                }
                            }
                            //Check and set purchase
                            if (product.get("purchase").isJsonObject()) {
                                JsonObject jsonPurchase = product.get("purchase").getAsJsonObject();
                                productItem.setPurchase(new ProductContent.Purchase(jsonPurchase.get("isAllowPurchase").getAsBoolean(), jsonPurchase.get("message").getAsString()));
                            }
                            // Each entry is added as soon as it is built, so an exception part-way
                            // leaves the earlier entries in the list.
                            productContent.addItem(productItem);
                        }
                    } else {
                        // The long toast is used for both the no-campaign case and a parse error.
                        mUtils.showToastLongMessage(R.string.campaign_no_campaign);
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                    mUtils.showToastLongMessage(R.string.cannot_connect_server);
                }
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
                super.onFailure(statusCode, headers, throwable, errorResponse);
                mUtils.setFailureResponse(statusCode, headers, throwable, errorResponse);

            }
        });

    }

    private void getUnreadCount() {
        // The count is reset at once and stays 0 until the inbox response arrives and its handler
        // counts.
        mCountUnread = 0;
        TryMeRestClient.get("v1.4/inbox/get", new RequestParams(), mUser.getToken(), new JsonHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                String jsonData = "";
                try {
                    jsonData = response.getJSONArray("data").toString();
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                // A response without a data array leaves jsonData at "" and nothing is counted.
                if (!jsonData.equals("")) {
                    JsonParser jsonParser = new JsonParser();
                    JsonArray jsonInbox = jsonParser.parse(jsonData).getAsJsonArray();
                    for (int inboxIdx = 0; inboxIdx < jsonInbox.size(); inboxIdx++) {
                        // Only entries whose is_read equals "un_read" are counted: entries
                        // un_read, read, un_read give 2.
                        if (jsonInbox.get(inboxIdx).getAsJsonObject().get("is_read").getAsString().equals("un_read"))
                            mCountUnread++;
                    }
                }
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONArray errorResponse) {
                super.onFailure(statusCode, headers, throwable, errorResponse);
            }
        });
    }

}
