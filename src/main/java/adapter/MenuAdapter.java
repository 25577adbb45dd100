/*
 * Fills the sidebar list from a fixed array of Menu entries, one row per entry showing its title
 * and icon.
 */
package adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import net.alvavex.try_me.Menu;
import net.alvavex.try_me.R;

public class MenuAdapter extends ArrayAdapter<Menu> {

    Context context;

    // Layout Identifier
    private int itemLayoutId;

    // Menu liste
    private Menu[] menus = null;

    public MenuAdapter(Context context, int itemLayoutId, Menu[] menus) {

        super(context, itemLayoutId, menus);

        this.context = context;
        this.itemLayoutId = itemLayoutId;
        this.menus = menus;

    }


    /**
     * Taken from the array's length, which is fixed once the adapter is built.
     */
    @Override
    public int getCount() { return menus.length; }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        View row = convertView;
        // A recycled row is reused as is; a new one is inflated only when the list has none to
        // give, and every field is set again below either way.
        if (row == null) {

            LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            row = inflater.inflate(R.layout.sidebar_menu_item, parent, false);

        }

        // position indexes the same array getCount measures, so it stays within its bounds.
        Menu menu = menus[position];
        TextView textSidebarMenu = (TextView) row.findViewById(R.id.sidebar_menu_text);
        textSidebarMenu.setText(menu.getTitle());

        ImageView iconSidebarMenu = (ImageView) row.findViewById(R.id.sidebar_menu_icon);
        iconSidebarMenu.setImageResource(menu.getIconId());

        return row;

    }

}
