/*
 * Feeds a list of operator entries, each a map read through the keys "name", "code", "icon" and
 * optionally "service", into an AdapterView. getView fills one row with the entry's name and icon.
 * It shows the service notice only when the hosting activity's intent has no "drive" extra, the
 * entry has a "service" key, and the value stored in LaunchActivity.prefs under that service name
 * is exactly "false".
 */
package app.ui;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.bumptech.glide.Glide;

import de.hdodenhof.circleimageview.CircleImageView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Objects;

import sam.technology.dtuserapp.LaunchActivity;
import sam.technology.easy.R;

public class OperatorListAdapter extends BaseAdapter {
    /**
     * The caller's list is kept by reference, so changes made to it appear once the adapter is
     * told its data changed.
     */
    ArrayList<HashMap<String, Object>> items;
    Activity activity;

    public OperatorListAdapter(Activity activity, ArrayList<HashMap<String, Object>> items) {
        this.items = items;
        this.activity = activity;
    }

    @Override
    public HashMap<String, Object> getItem(int position) {
        return items.get(position);
    }

    /**
     * Throws NullPointerException when the entry has no "name" value; getCode behaves the same for
     * "code".
     */
    public String getName(int position) {
        return Objects.requireNonNull(getItem(position).get("name")).toString();
    }

    public String getCode(int position) {
        return Objects.requireNonNull(getItem(position).get("code")).toString();
    }

    @Override
    public int getCount() {
        return items.size();
    }

    @Override
    public long getItemId(int position) {
        return position;
    }


    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // A row passed back for reuse is refilled rather than inflated again, so each call must
        // set every visibility below, or a recycled row would keep the previous entry's state.
        if (convertView == null) {
            LayoutInflater inflater = activity.getLayoutInflater();
            convertView = inflater.inflate(R.layout.operator_select_view, parent, false);
        }
        CircleImageView icon = convertView.findViewById(R.id.icon);
        TextView name = convertView.findViewById(R.id.name);
        TextView serviceAbility = convertView.findViewById(R.id.serviceAbility);
        name.setText(Objects.requireNonNull(items.get(position).get("name")).toString());
        Glide.with(activity).load(items.get(position).get("icon")).into(icon);

        if (activity.getIntent().hasExtra("drive") || !items.get(position).containsKey("service")) {
            serviceAbility.setVisibility(View.GONE);
        } else {
            // A missing preference reads as "" and hides the notice, so only a stored "false"
            // shows it.
            if (LaunchActivity.prefs.getString(Objects.requireNonNull(items.get(position).get("service")).toString(), "").equals("false")) {
                serviceAbility.setVisibility(View.VISIBLE);
            } else {
                serviceAbility.setVisibility(View.GONE);
            }
        }
        return convertView;
    }
}
