/*
 * Shows a full-screen dialog listing videos from the shared LaunchActivity.youtubeList. Each entry
 * is a map whose "banner", "channelLogo", "title", "subtitle" and "url" values fill a row, and
 * tapping the row opens the url with ACTION_VIEW. The adapter reads the list directly, so each
 * entry needs every one of these keys or binding or tapping its row throws.
 */
package app.ui;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;

import com.bumptech.glide.Glide;
import com.google.android.material.button.MaterialButton;

import de.hdodenhof.circleimageview.CircleImageView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Objects;

import sam.technology.dtuserapp.LaunchActivity;

public class VideoListDialog extends DialogFragment {
    public VideoListDialog() {
        // Required empty public constructor
    }
    private void init(View v) {
        MaterialButton closeBtn = v.findViewById(sam.technology.easy.R.id.closeBtn);
        closeBtn.setOnClickListener(btn -> onCloseClick(btn));
        ListView videoList = v.findViewById(sam.technology.easy.R.id.ytListview);
        LaunchActivity activity = (LaunchActivity) requireActivity();
        // The adapter keeps the list reference itself, not a copy, and nothing here notifies it of
        // later changes.
        videoList.setAdapter(new VideoAdapter(LaunchActivity.youtubeList));
    }
    private void onCloseClick(View closeBtn) {
        this.dismiss();
    }

    @Override
    public void onStart() {
        super.onStart();
        // Fills the screen in both directions, set in onStart once the dialog window exists.
        requireDialog().getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The style has to be set in onCreate, before the dialog is built.
        setStyle(DialogFragment.STYLE_NORMAL, sam.technology.easy.R.style.AlertDialog_AppCompat);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(sam.technology.easy.R.layout.videos, container, false);
        init(v);
        return v;
    }

    private class VideoAdapter extends BaseAdapter {
        ArrayList<HashMap<String,Object>> youtubeList;
        public VideoAdapter(ArrayList<HashMap<String,Object>> youtubeList) {
            this.youtubeList = youtubeList;
        }
        @Override
        public int getCount() {
            return youtubeList.size();
        }
        @Override
        public HashMap<String,Object> getItem(int position) {
            return youtubeList.get(position);
        }
        @Override
        public long getItemId(int position) {
            // Rows have no stable ids; the position serves as the id.
            return position;
        }
        @Override
        @SuppressLint("InflateParams")
        public View getView(int position, View convertView, ViewGroup parent) {
            // A recycled row is reused when given; the lookups and the listener below run on every
            // bind, so a reused row always shows and opens the current position.
            View v=convertView;
            if (v==null){
                v = requireActivity().getLayoutInflater().inflate(sam.technology.easy.R.layout.videos_customview,null);
            }
            LinearLayout clickbox = v.findViewById(sam.technology.easy.R.id.clickBox);
            ImageView bannerImage = v.findViewById(sam.technology.easy.R.id.banner);
            CircleImageView channelLogo = v.findViewById(sam.technology.easy.R.id.channelIcon);
            TextView title = v.findViewById(sam.technology.easy.R.id.titleFull);
            TextView subtitle = v.findViewById(sam.technology.easy.R.id.subtitle);
            // Glide loads both images asynchronously, tied to the activity's lifecycle.
            Glide.with(requireActivity()).load(Objects.requireNonNull(youtubeList.get(position).get("banner")).toString()).into(bannerImage);
            Glide.with(requireActivity()).load(Objects.requireNonNull(youtubeList.get(position).get("channelLogo")).toString()).into(channelLogo);
            title.setText(Objects.requireNonNull(youtubeList.get(position).get("title")).toString());
            // Selecting the title lets a marquee ellipsize, if the layout sets one, scroll the
            // text.
            title.setSelected(true);
            subtitle.setText(Objects.requireNonNull(youtubeList.get(position).get("subtitle")).toString());
            clickbox.setOnClickListener((c)->openVideoUrl(position,c));
            return v;
        }

        /**
         * Uses the position captured at bind time to look up the url.
         */
        private void openVideoUrl(int position, View view) {
            Uri uri = Uri.parse(Objects.requireNonNull(youtubeList.get(position).get("url")).toString());
            startActivity(new Intent(Intent.ACTION_VIEW, uri));
        }
    }
}
