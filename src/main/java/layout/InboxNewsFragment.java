/*
 * Shows one inbox news item in a WebView, loaded from the service with the user's token. The host
 * creates the fragment with newInstance and passes the item through setInboxItem, which also
 * copies its action and message into the arguments. onCreateView falls back to those arguments
 * when no item is set. Each onStart loads the item's page and reports the item to the host's
 * InboxNewsFragmentListerner.
 */
package layout;

import android.content.Context;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;

import butterknife.Bind;
import butterknife.ButterKnife;

import java.util.HashMap;
import java.util.Map;

import net.alvavex.try_me.Application;
import net.alvavex.try_me.R;
import net.alvavex.try_me.model.InboxContent;

public class InboxNewsFragment extends Fragment {

    private Context mContext;
    private View mInboxNewsView;
    InboxNewsFragmentListerner mInboxNewsFragmentListener;
    private String mToken;
    @Bind(R.id.webview_inbox_news) WebView mWebviewInboxNews;
    private InboxContent.InboxItem mInboxItem;

    public static InboxNewsFragment newInstance(String token) {
        InboxNewsFragment fragment = new InboxNewsFragment();

        Bundle args = new Bundle();
        args.putString("token", token);

        fragment.setArguments(args);

        return fragment;
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        mInboxNewsView = inflater.inflate(R.layout.fragment_inbox_news, container, false);
        ButterKnife.bind(this, mInboxNewsView);

        mToken = getArguments().getString("token");
        // A fragment the system recreates rebuilds its item from what setInboxItem stored.
        if (mInboxItem == null) {
            // The rebuilt item has ID 0 and read status, and onStart builds the URL from its
            // getID.
            mInboxItem = new InboxContent.InboxItem(0L, getArguments().getString("message"),
                    getArguments().getString("action"), InboxContent.InboxItem.STATUS_READ);
        }

        return mInboxNewsView;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);

        try {
            mInboxNewsFragmentListener = (InboxNewsFragmentListerner) getActivity();
        } catch (ClassCastException ex) {
            throw new ClassCastException("Must implement InboxNewsFragmentListerner");
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();

        mInboxNewsFragmentListener = null;
    }

    @Override
    public void onStart() {
        super.onStart();

        mContext = getActivity();
        // For example, an item whose getID gives "12" loads SERVICE_URL followed by
        // v1.4/news/view/12.
        String url = Application.SERVICE_URL + "v1.4/news/view/";
        url = url.concat(mInboxItem.getID());
        Map<String, String> extraHeaders = new HashMap<>();
        // The token is sent as an X-API-Token header with this page request.
        extraHeaders.put("X-API-Token", mToken);
        mWebviewInboxNews.loadUrl(url, extraHeaders);
        mInboxNewsFragmentListener.onStartInboxNewsFragment(mInboxItem);
    }

    /**
     * getArguments must be non-null, which holds for instances made by newInstance. Call this
     * before onStart so the page shown is this item's.
     */
    public void setInboxItem(InboxContent.InboxItem inboxItem) {
        mInboxItem = inboxItem;
        getArguments().putString("action", inboxItem.getAction());
        getArguments().putString("message", inboxItem.getMessage());
    }

    public interface  InboxNewsFragmentListerner {
        void onStartInboxNewsFragment(InboxContent.InboxItem inboxItem);
    }
}
