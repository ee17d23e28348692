/*
 * Backs the details list with one row per Details entry: a description text and a quantity field.
 * Tapping the description looks up the newest matching "mini" upload in the database and opens its
 * URL in a browser. Tapping the quantity records the row in DialogNumber.position and starts
 * DialogNumber to edit it. The list is kept in a static field, so DialogNumber and the adapter
 * read and write the same entries.
 */
package com.example.mpkooperacja;

import android.annotation.SuppressLint;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;

public class CustomAdapter extends BaseAdapter {
	private static String TAG = "MPS";
	private Context context;
	/**
	 * Static so that DialogNumber can read and update rows by index; each new adapter replaces the
	 * list for every user.
	 */
	public static ArrayList<Details> detArrayList;

	public CustomAdapter(Context context, ArrayList<Details> modelArrayList) {
		this.context = context;
		detArrayList = modelArrayList;
	}

	/**
	 * Paired with getItemViewType returning the position, so each row has its own type and the
	 * list only hands back a recycled view that was built for that same position.
	 */
	@Override
	public int getViewTypeCount() {
		// menu type count
		return getCount();
	}

	@Override
	public int getItemViewType(int position) {
		// return the view type
		return position;
	}

	@Override
	public int getCount() {
		return detArrayList.size();
	}

	@Override
	public Object getItem(int position) {
		return detArrayList.get(position);
	}

	@Override
	public long getItemId(int position) {
		return 0;
	}

	private class ViewHolder {
		private TextView tvDetal;
		protected TextView etIlosc;

	}

	/**
	 * Builds or reuses a row, fills it from the entry at this position and attaches both click
	 * handlers. The handlers capture the final position, so they must be set again on every call.
	 */
	@Override
	@SuppressLint("InflateParams")
	public View getView(final int position, View convertView, ViewGroup parent) {
		ViewHolder viewHolder = null;
		if (convertView == null) {
			LayoutInflater layoutInflater = (LayoutInflater) context
					.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			viewHolder = new ViewHolder();

			convertView = layoutInflater.inflate(R.layout.list_row_et, null,
					true);

			viewHolder.tvDetal = (TextView) convertView
					.findViewById(R.id.textView);
			viewHolder.etIlosc = (TextView) convertView
					.findViewById(R.id.etIlosc);

			convertView.setTag(viewHolder);
		} else {
			viewHolder = (ViewHolder) convertView.getTag();
		}
		viewHolder.tvDetal.setText(detArrayList.get(position).txt);
		viewHolder.etIlosc.setText(detArrayList.get(position).val);

		// Only the row whose index matches Global.elementtofocus takes focus; the default of -1
		// matches no row.
		if (position == Global.elementtofocus) {
			viewHolder.etIlosc.requestFocus();
		}
		viewHolder.tvDetal.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Marks the tapped row as checked in MainActivity's list before any lookup or
				// navigation.
				MainActivity.detailslistView
						.setItemChecked(position, true);
				String oid = detArrayList.get(position).oid;
				String link = getLinkToMini("v01_bzr_98009", oid);
				if (link == "") {
					link = getLinkToMini("v01_bzr_98003", oid);
					if (link == "") {
						oid = detArrayList
								.get(position).oidartdet;
						link = getLinkToMini("v01_bzr_98003", oid);
					}
				}
				if (link != "") {
					Intent Viewintent = new Intent("android.intent.action.VIEW",
							Uri.parse(link));
					// Needed because the context may not be an Activity, and starting an activity
					// from a non-Activity context requires a new task.
					Viewintent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
					Viewintent.setPackage("com.android.chrome");
					try {
						context.startActivity(Viewintent);
					} catch (ActivityNotFoundException e) {
						// Chrome is probably not installed
						// Try with the default browser
						Viewintent.setPackage(null);
						context.startActivity(Viewintent);
					}

				}
			}
		});
		viewHolder.etIlosc.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				try {
					MainActivity.detailslistView
							.setItemChecked(position, true);
					// Must be set before DialogNumber starts, because its onCreate reads this
					// static index to pick the row.
					DialogNumber.position = position;
					Intent intent = new Intent(context, DialogNumber.class);
					context.startActivity(intent);
				} catch (Exception e) {
					Log.e(TAG, "", e);
				}
			}
		});

		return convertView;
	}

	/**
	 * Returns a URL built from the newest non-deleted upload for the given table and record whose
	 * name contains "mini" but not "miniaturka". The file extension is taken from the text after
	 * the last dot. On a null connection or an SQLException, the result stays the empty string.
	 */
	private String getLinkToMini(String reftable, String refoid) {
		String link = "";
		String localtag = "lista";

		ConnectionClass connectionClass = new ConnectionClass();
		Connection con = connectionClass.CONN();
		if (con != null) {
			try {
				String query = "SELECT TOP 1 _OID, '.'+ RIGHT(name, CHARINDEX('.', REVERSE(name)) - 1) as ext FROM [dbo].[V01_FILEUPLOADS_0] where REFTABLE=? and charindex('mini',name)>0 and charindex('miniaturka',name)=0 AND REFOID=? AND Status<>'D' Order by LastModification DESC";
				PreparedStatement st = con.prepareStatement(query);
				st.setString(1, reftable);
				st.setString(2, refoid);
				ResultSet rs = st.executeQuery();

				if (rs != null) {
					rs.next();
					link = "https://files.example/GPPublic/DETMIN/"+rs.getString("_OID")+rs.getString("ext");

					rs.close();
					st.cancel();
					con.close();
				}
			} catch (SQLException e) {
				Log.e(TAG, localtag, e);
			} finally {
				// Closes the connection on every path, including after an exception; a failure to
				// close is ignored.
				try { con.close(); } catch (SQLException e) {}
			}
		}
		return link;
	}

}
