/*
 * Builds one list row per now-playing item, showing its track title, artist and the icon of the
 * station whose ID the item holds. Rows are recycled through a ViewHolder stored in each row's
 * tag, so child views are looked up only when a row is first inflated. The adapter keeps the
 * caller's lists themselves rather than copies.
 */
package com.daldedor.radioapp.station.transmitter;

import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.facebook.drawee.view.SimpleDraweeView;
import com.daldedor.radioapp.R;
import com.daldedor.radioapp.Station;

import java.util.ArrayList;

public class NowPlayingItemAdapter extends BaseAdapter
{
	private final AppCompatActivity objActivity;
	private final LayoutInflater objInflater;
	/**
	 * Only this list sets the row count; the station list serves only as a lookup table for icons.
	 */
	private final ArrayList<NowPlayingItem> arrFavouriteNowPlayingItems;
	private final ArrayList<Station> arrStations;

	public NowPlayingItemAdapter(AppCompatActivity objActivity, ArrayList<NowPlayingItem> arrFavouriteNowPlayingItems, ArrayList<Station> arrStations)
	{
		this.objActivity = objActivity;
		this.objInflater = this.objActivity.getLayoutInflater();
		this.arrFavouriteNowPlayingItems = arrFavouriteNowPlayingItems;
		this.arrStations = arrStations;
	}

	@Override
	public int getCount()
	{
		return this.arrFavouriteNowPlayingItems.size();
	}

	@Override
	public Object getItem(int i)
	{
		return null;
	}

	@Override
	public long getItemId(int i)
	{
		return 0;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent)
	{
		LinearLayout objLayout;
		ViewHolder objViewHolder;
		if (convertView == null)
		{
			// Passing the parent with attachToRoot false gives the row the parent's layout params,
			// while the list view attaches the row itself.
			objLayout = (LinearLayout)this.objInflater.inflate(R.layout.favourite_row, parent, false);

			//get and save our views
			objViewHolder = new ViewHolder();
			objViewHolder.objStationIcon = objLayout.findViewById(R.id.favouriteRowImage);
			objViewHolder.objTitle = objLayout.findViewById(R.id.favouriteRowTrackTitle);
			// The white text colour is set only at inflation, and a recycled row keeps it because
			// nothing here changes it later.
			objViewHolder.objTitle.setTextColor(Color.WHITE);
			objViewHolder.objArtist = objLayout.findViewById(R.id.favouriteRowTrackArtist);
			objViewHolder.objArtist.setTextColor(Color.WHITE);
			objViewHolder.objAction = objLayout.findViewById(R.id.favouriteRowAction);
			objLayout.setTag(objViewHolder);
		}
		else
		{
			objLayout = (LinearLayout)convertView;
			// The tag holds the ViewHolder saved when this row was inflated, so reuse skips every
			// findViewById call.
			objViewHolder = (ViewHolder)objLayout.getTag();
		}

		//populate our layout
		NowPlayingItem objNowPlayingItemCurrent = this.arrFavouriteNowPlayingItems.get(position);
		// The icon is cleared first, so a recycled row whose station ID matches no station, or
		// whose icon fails, shows none rather than the one it last showed.
		objViewHolder.objStationIcon.setController(null);
		// A null result, when no station has the item's ID, leaves the already cleared icon empty.
		Station objStationCurrent = Station.getStationByID(this.arrStations, objNowPlayingItemCurrent.strStationID);
		if (objStationCurrent != null)
		{
			try
			{
				objStationCurrent.setIconImage(this.objActivity, objViewHolder.objStationIcon);
			}
			catch (Exception objEx)
			{
				//the row is still shown without an icon
			}
		}
		objViewHolder.objTitle.setText(objNowPlayingItemCurrent.objTrack.strTitle);
		objViewHolder.objArtist.setText(objNowPlayingItemCurrent.objTrack.objArtist.strName);

		return objLayout;
	}

	private static class ViewHolder
	{
		SimpleDraweeView objStationIcon;
		TextView objTitle;
		TextView objArtist;
		ImageView objAction;
	}
}
