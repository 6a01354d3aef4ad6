/*
 * Adapter for the server list that turns each map in the given list into a row chosen by its
 * row_type: a last-login header, an all-servers header, or a server entry. Every row gets a
 * 10-pixel divider image sized to the width of LoginActivity.self.mAllServerView, so that view
 * must exist with layout params before the list draws. Server rows colour their name from the
 * status string through getStatusColor.
 */
package com.bririlin.xiusan;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.graphics.Rect;
import android.graphics.drawable.NinePatchDrawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.bririlin.basketballDK.R;

import java.util.List;
import java.util.Map;

public class ServerListItemView extends BaseAdapter {

	private Activity activity;
	/**
	 * Static, so each new adapter replaces the inflater used by all instances.
	 */
	private static LayoutInflater inflater = null;
	/**
	 * The list is held by reference, so changes to it show once the list view is told to refresh.
	 */
	private List<Map<String, String>> data = null;

	public ServerListItemView(Activity a, List<Map<String, String>> d) {
		activity = a;
		data = d;
		inflater = (LayoutInflater)activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	}

	public int getCount() {
		return data.size();
	}

	public Object getItem(int position) {
		return data.get(position);
	}

	public long getItemId(int position) {
		return position;
	}

	/**
	 * A new row is inflated on every call and convertView is ignored, so no row view is recycled.
	 */
	public View getView(int position, View convertView, ViewGroup parent) {
		View vi = null;
		
		Map<String, String> item = data.get(position);
		// Every item needs a row_type; any value other than the two header names is drawn as a
		// server entry.
		String row_type = item.get("row_type");
		if(row_type.compareTo("last_login_title") == 0) {
			vi = inflater.inflate(R.layout.server_item_last_server, null);
			ViewGroup.LayoutParams params = LoginActivity.self.mAllServerView.getLayoutParams();
			ImageView imageView = (ImageView) vi.findViewById(R.id.imageView2);
			if (imageView != null) {
				NinePatchDrawable bg = (NinePatchDrawable)(activity.getResources().getDrawable(R.drawable.server_list_bg_trans));
				// The divider is params.width pixels wide and 10 high, both for its drawable
				// bounds and its layout.
				Rect rectDst = new Rect(0, 0, params.width, 10);
				bg.setBounds(rectDst);
				imageView.setImageDrawable(bg);
				imageView.setLayoutParams(new FrameLayout.LayoutParams(params.width, 10));
			}
		} else if(row_type.compareTo("all_server_title") == 0) {
			vi = inflater.inflate(R.layout.server_item_all_server, null);
			ViewGroup.LayoutParams params = LoginActivity.self.mAllServerView.getLayoutParams();
			ImageView imageView = (ImageView) vi.findViewById(R.id.imageView2);
			if (imageView != null) {
				NinePatchDrawable bg = (NinePatchDrawable)(activity.getResources().getDrawable(R.drawable.server_list_bg_trans));
				Rect rectDst = new Rect(0, 0, params.width, 10);
				bg.setBounds(rectDst);
				imageView.setImageDrawable(bg);
				imageView.setLayoutParams(new FrameLayout.LayoutParams(params.width, 10));
			}
		} else {
			vi = inflater.inflate(R.layout.server_item, null);	
			ViewGroup.LayoutParams params = LoginActivity.self.mAllServerView.getLayoutParams();
			ImageView imageView = (ImageView) vi.findViewById(R.id.imageView2);
			if (imageView != null) {
				NinePatchDrawable bg = (NinePatchDrawable)(activity.getResources().getDrawable(R.drawable.server_list_bg_trans));
				Rect rectDst = new Rect(0, 0, params.width, 10);
				bg.setBounds(rectDst);
				imageView.setImageDrawable(bg);
				imageView.setLayoutParams(new FrameLayout.LayoutParams(params.width, 10));
			}
			// The name text and its colour come from the item's dispname and status values.
			if (data.size() != 0) {
				TextView title = (TextView) vi.findViewById(R.id.server_name);
				title.setTextColor(getStatusColor(item.get("status")));
				title.setText(item.get("dispname"));
			}
		}
		return vi;
	}
	
	/**
	 * Maps a status string, compared ignoring case, to an RGB colour: "server status0" and "server
	 * status1" give green (0,176,80), "server status2" orange (255,174,1), "server status3" and
	 * "server status4" red (255,0,0), "server switch" grey (128,128,128); null, empty or unknown
	 * text gives a lighter grey (149,150,149). For example "SERVER STATUS2" returns
	 * Color.rgb(255,174,1).
	 */
	public int getStatusColor(String strStatus) { 
        int red = 255; /* 0 ~ 255 */ 
        int green = 255; /* 0 ~ 255 */ 
        int blue = 255; /* 0 ~ 255 */
        
        if(strStatus==null || strStatus.length()==0)
        {
        	red = 149;
        	green = 150;
        	blue = 149;
        }
        else if(strStatus.equalsIgnoreCase("server status0"))
        {
        	red = 0;
        	green = 176;
        	blue = 80;
        }
        else if(strStatus.equalsIgnoreCase("server status1")) 
        {
        	red = 0;
        	green = 176;
        	blue = 80;
        }
        else if(strStatus.equalsIgnoreCase("server status2"))
        {
        	red = 255;
        	green = 174;
        	blue = 1;
        }
        else if(strStatus.equalsIgnoreCase("server status3"))
        {
        	red = 255;
        	green = 0;
        	blue = 0;
        }
        else if(strStatus.equalsIgnoreCase("server status4"))
        {
        	red = 255;
        	green = 0;
        	blue = 0;
        }
        else if(strStatus.equalsIgnoreCase("server switch"))
        {
        	red = 128;
        	green = 128;
        	blue = 128;
        }  
        else 
        {
        	red = 149;
        	green = 150;
        	blue = 149;
        }
        return Color.rgb(red, green, blue);
	}
}
