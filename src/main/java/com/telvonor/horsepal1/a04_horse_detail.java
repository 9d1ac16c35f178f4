/*
 * Shows one horse's details as a two-line list, with a label for each entry of the horse_details
 * string array and the horse's value under it. onCreate sets up the toolbar, which stores the
 * title view later filled with the horse name. It then sends an analytics screen view, loads the
 * horse by the HORSE_PK extra and attaches the inner adapter. The adapter uses each array entry
 * both as a string resource name for the label and as a key into the horse JSON for the value.
 * Age, date of death, the breed, colour and condition lookups, and the clipped flag get their own
 * formatting.
 */
package com.telvonor.horsepal1;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.widget.Toolbar;
import android.util.Base64;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

import uk.co.chrisjenx.calligraphy.CalligraphyContextWrapper;

public class a04_horse_detail extends u10_base_activity {
	int horse_id;
	String horse_name;
	TextView mTitle;

	JSONObject horse;
	int horse_pk;

	ListView a04_lst_horse_detail;

	private Tracker mTracker;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.a04_horse_detail);
		Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
		setSupportActionBar(toolbar);
		// Must run before mTitle.setText below, because this call is what assigns mTitle.
		setToolbarAndTitle();
		a0_app application = (a0_app) getApplication();
		mTracker = application.getDefaultTracker();
		mTracker.setScreenName("Horse Details");
		mTracker.send(new HitBuilders.ScreenViewBuilder().build());

		a04_lst_horse_detail=(ListView)findViewById(R.id.a04_lst_horse_detail);

		horse_pk=this.getIntent().getIntExtra("HORSE_PK", 0);

		horse=u70_utility.getHorseFromPK(horse_pk);

		// A JSON error anywhere falls back to id 0 and an empty name; the picture may already be
		// set by then.
		try {
			ImageView a04_img_horse_picture=(ImageView)findViewById(R.id.a04_img_horse_picture);
			
			String image=horse.getString("ZIMAGE");
			if(image!=null&&image.length()>0){
				Bitmap current_foto = u70_utility.getImage(Base64.decode(image, Base64.DEFAULT));
				a04_img_horse_picture.setImageBitmap(current_foto);
			}
			
			
			// ZSERVERID is read as an int, so a non-numeric value lands in the catch.
			horse_id=horse.getInt("ZSERVERID");
			horse_name=horse.getString("ZNAME");
			mTitle.setText(horse.getString("ZNAME"));
		} catch (JSONException e) {
			horse_id=0;
			horse_name="";
			e.printStackTrace();
		}

		u04_horse_detail_adapter adapter=new u04_horse_detail_adapter(this);
		a04_lst_horse_detail.setAdapter(adapter);

	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean retValue = true;

		switch (item.getItemId()) {
		// Respond to the action bar's Up/Home button
		case android.R.id.home:

			finish();
			break;

		default:
			retValue = super.onOptionsItemSelected(item);
		}

		return retValue;
	}


	public void setToolbarAndTitle(){
		ActionBar abar = getSupportActionBar();
		View viewActionBar = getLayoutInflater().inflate(R.layout.app_bar, null);
		android.support.v7.app.ActionBar.LayoutParams params = new android.support.v7.app.ActionBar.LayoutParams(
				android.support.v7.app.ActionBar.LayoutParams.WRAP_CONTENT,
				android.support.v7.app.ActionBar.LayoutParams.MATCH_PARENT,
				Gravity.CENTER);
		abar.setCustomView(viewActionBar, params);
		abar.setDisplayShowCustomEnabled(true);
		abar.setDisplayShowTitleEnabled(false);
		abar.setDisplayHomeAsUpEnabled(true);
		abar.setDisplayShowHomeEnabled(true);
		abar.setHomeButtonEnabled(true);
		mTitle = (TextView) viewActionBar.findViewById(R.id.actionbar_textview);

		GradientDrawable gradient = new GradientDrawable();
		gradient.setColors(new int[]{Color.parseColor("#157ae2"),
				Color.parseColor("#89cc5e")});
		gradient.setOrientation(GradientDrawable.Orientation.LEFT_RIGHT);
		abar.setBackgroundDrawable(gradient);
	}

	@Override
	protected void attachBaseContext(Context newBase) {

		super.attachBaseContext(CalligraphyContextWrapper.wrap(newBase));
	}

	/**
	 * Reads its four string arrays once in the constructor; the row count follows horse_details,
	 * so a new row needs an entry there and a string resource of the same name.
	 */
	private class u04_horse_detail_adapter extends BaseAdapter{
		private LayoutInflater inflater=null;
		private Activity activity;
		protected String[] items;
		protected String[] breeds;
		protected String[] colors;
		protected String[] conditions;

		public u04_horse_detail_adapter(Activity a) {
			inflater = (LayoutInflater)a.getSystemService(LAYOUT_INFLATER_SERVICE);
			activity=a;

			items = getResources().getStringArray(R.array.horse_details);
			breeds = getResources().getStringArray(R.array.horse_breeds);
			colors = getResources().getStringArray(R.array.horse_colors);
			conditions = getResources().getStringArray(R.array.horse_conditions);
		}

		@Override
		public int getCount() {
			return items.length;
		}

		@Override
		public Object getItem(int position) {
			// Rows carry no objects of their own; the position serves as both item and id.
			return position;
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			View vi=convertView;
			r04_horse_detail_view_holder holder;

			// Rows are inflated and styled only once, then reused through the holder stored in the
			// tag.
			if(convertView==null){
				vi = inflater.inflate(android.R.layout.simple_list_item_2, null);

				holder=new r04_horse_detail_view_holder();
				holder.text1 = (TextView)vi.findViewById(android.R.id.text1);
				holder.text2 = (TextView)vi.findViewById(android.R.id.text2);
				holder.text1.setTextSize(15);
				holder.text1.setTypeface(null, Typeface.BOLD);
				holder.text2.setTextSize(13);
				holder.text1.setTextColor(Color.parseColor("#adadad")); 
				holder.text2.setTextColor(Color.BLACK); 
				holder.text1.setAllCaps(true);
				holder.text1.setPadding(0, 10, 0, 0);

				vi.setTag(holder);
			}else{
				holder=(r04_horse_detail_view_holder)vi.getTag();
			}

			try {
				String item=items[position];

				// An entry without a matching string resource gives id 0, setText throws, and the
				// catch leaves the row's texts as they were.
				int resID = activity.getResources().getIdentifier(item , "string", activity.getPackageName());
				holder.text1.setText(resID);

				// Cleared first so a recycled row shows no stale value when a branch below throws.
				holder.text2.setText("");

				if(item.equals("AGE")){
					try {
						// Age is the current year minus the stored year of birth; a year 10 before
						// the current one shows 10, while zero, negative or unparsable values show
						// blank.
						int yob = Integer.parseInt(horse.getString("ZYOB"));
						if(yob>0){
							Calendar cal = Calendar.getInstance();
							int this_year = cal.get(Calendar.YEAR);
							holder.text2.setText(String.format(Locale.getDefault(), "%d", this_year-yob));
						}else{
							holder.text2.setText("");
						}
					}catch (Exception e){
						holder.text2.setText("");
					}

				}else if(item.equals("ZDATEOFDEATH")){
					// 0 means no date of death and leaves the value blank.
					int dod = Integer.parseInt(horse.getString(item));

					if(dod==0){
						holder.text2.setText("");
					}else{
						DateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd");
						// stored in seconds, formatted as milliseconds
						String sdod = dateFormat.format((long) dod * 1000);
						holder.text2.setText(sdod);
					}
				}else if(item.equals("ZBREED")){
					// The stored value is an index into the matching array; an out-of-range or
					// non-numeric value throws and leaves the value blank.
					holder.text2.setText(breeds[Integer.parseInt(horse.getString(item))]);
				}else if(item.equals("ZCOLOUR")){
					holder.text2.setText(colors[Integer.parseInt(horse.getString(item))]);
				}else if(item.equals("ZCONDITION")){
					holder.text2.setText(conditions[Integer.parseInt(horse.getString(item))]);
				}else if(item.equals("ZISCLIPPED")){
					// Only "0" shows No; any other value, including an empty one, shows Yes.
					if(horse.getString(item).equals("0")){
						holder.text2.setText(activity.getResources().getString(R.string.no));
					}else{
						holder.text2.setText(activity.getResources().getString(R.string.yes));
					}
				}else{
					// Any other entry shows the raw stored value under the same key.
					holder.text2.setText(horse.getString(item));
				}


			} catch (Exception e) {
				e.printStackTrace();
			}
			return vi;
		}
	}


	/**
	 * Caches the two text views of the simple_list_item_2 row so that getView skips findViewById
	 * on reuse.
	 */
	static class r04_horse_detail_view_holder {
		TextView text1;
		TextView text2;



	} 


}
