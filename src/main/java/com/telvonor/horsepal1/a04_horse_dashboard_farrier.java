/*
 * Shows one horse's farrier services as a list where the user can delete pending ones, add a
 * service, or open the invoicing and media screens. onCreate loads the horse and stable records by
 * the primary keys passed in the intent. It keeps the horse's server ID, name and the stable
 * currency in fields, and starts a timed network check. onResume reloads the services for that
 * server ID from the database into servicesData and rebuilds the adapter through setList, so rows
 * added on the invoicing screen appear on return. A delete removes the row from the local table
 * first, then asks the server when a token exists, and updates the list from the answer.
 */
package com.telvonor.horsepal1;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.Toolbar;
import android.util.Base64;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.SimpleAdapter;
import android.widget.TextView;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;

import okhttp3.Call;
import okhttp3.FormBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import uk.co.chrisjenx.calligraphy.CalligraphyContextWrapper;

public class a04_horse_dashboard_farrier extends u10_base_activity {
	Context mContext;
	ImageView a04_horse_image;
	ListView a04_lst_tabelle;
	protected JSONArray services;
	String HorseID;
	String stableCurrency;
	String horseName;
	JSONObject stable;
	JSONObject horse;
	int horse_pk,stable_pk;
	ArrayList<HashMap<String, String>> servicesData;
	/**
	 * Kept in a field so the timeout runnable can cancel the same request that doSpeedTest
	 * enqueued.
	 */
	Call speedCall;
	/**
	 * Starts true and is set false only by a successful speed test answered within 2000 ms.
	 */
	Boolean isPoorNetwork = true;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.a04_horse_dashboard_farrier);
		Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
		setSupportActionBar(toolbar);
		setToolbarAndTitle();


		// Started before the views are bound; its result only reaches isPoorNetwork later, on
		// OkHttp's callback thread.
		doSpeedTest();

		a04_horse_image=(ImageView) findViewById(R.id.a04_horse_image);
		a04_lst_tabelle = (ListView)findViewById(R.id.a04_lst_tabelle);
		servicesData = new ArrayList<HashMap<String, String>>();

		// 0 is the default when the extra is absent; the horse lookup below then decides whether
		// the screen can continue.
		horse_pk=getIntent().getIntExtra("HORSE_PK", 0);

		stable_pk=getIntent().getIntExtra("STABLE_PK", 0);

		horse=u70_utility.getHorseFromPK(horse_pk);
		// A horse record whose JSON has fewer than 10 keys counts as not found: the activity
		// closes, and the return keeps the rest of onCreate from reading it.
		if(horse.length()<10){finish(); return;}

		stable=u70_utility.getStableFromPK(stable_pk);
		// A missing key ends the block at that read, so every field assigned after it stays null.
		try {

			stableCurrency=stable.getString("ZCURRENCY");
			String image=horse.getString("ZIMAGE");
			HorseID=horse.getString("ZSERVERID");
			horseName=horse.getString("ZNAME");
			System.out.println("image " + image);
			if(image!=null&&image.length()>0){
				// The stored image is Base64 text; it is decoded to bytes and the utility turns
				// them into a bitmap.
				Bitmap current_foto = u70_utility.getImage(Base64.decode(image, Base64.DEFAULT));
				a04_horse_image.setImageBitmap(current_foto);
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}

	}

	@Override
	protected void onResume() {
		super.onResume();

		// Cleared first because onResume runs on every return to the screen; without it the same
		// rows would be appended again.
		servicesData.clear();
		services = u05_cursor_helper.get_farrier_services_from_horse_id(db, HorseID);

		System.out.println(services);

		try {
			// A missing key in any row throws and ends the loop there, so the rows after it are
			// not shown.
			for(int i = 0; i < services.length(); i++){
				JSONObject item = services.getJSONObject(i);
				String ZDESCRIPTION=item.getString("ZDESCRIPTION");
				String ZPRICE=item.getString("ZPRICE");
				String ZDATE=item.getString("ZDATE");
				String ZSTATUS=item.getString("ZSTATUS");
				String ZSERVERID=item.getString("ZSERVERID");
				String ZCURRENCY=item.getString("ZCURRENCY");
				String currency ="";
				String status ="";
				// Only three currency codes get a symbol; any other code shows the bare number,
				// e.g. "CHF" with ZPRICE 40 gives "Price: 40".
				if(ZCURRENCY.equals("EUR")){currency ="€";}
				else if(ZCURRENCY.equals("GBP")){currency ="£";}
				else if(ZCURRENCY.equals("USD")){currency ="$";}

				// Codes other than "0" and "1" give an empty status, and getView then shows the
				// delete button, because it hides it only for "Status: Invoice Sent".
				if(ZSTATUS.equals("0")){status ="Pending";}
				else if(ZSTATUS.equals("1")){status ="Invoice Sent";}



				final HashMap<String, String> map = new HashMap<String, String>();
				map.put("ZNAME","Name: " + ZDESCRIPTION);
				map.put("ZPRICE", "Price: "+currency+ZPRICE);
				map.put("ZDATE", "Date: "+ZDATE);
				// The stored text includes the "Status: " prefix, and getView compares against the
				// full string, so the two must change together.
				map.put("ZSTATUS", "Status: "+status);
				// Not bound to any view; kept so the delete button can find the row in
				// ZFARRIERSERVICES and on the server.
				map.put("ZSERVERID", ZSERVERID);
				System.out.println(map);
				servicesData.add(map);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}

		// A new adapter is built on each resume so the list reflects the reloaded servicesData.
		setList();
	}

	Handler speedTimeoutHandler = new Handler();
	/**
	 * Runs on the main thread 2000 ms after doSpeedTest posts it, unless a response or failure
	 * removes it first; cancelling makes the call end in onFailure.
	 */
	Runnable speedTimeoutRunnable = new Runnable() {
		@Override
		public void run() {
			speedCall.cancel();

			Log.e("SPEEDTEST","POOR NETWORK ON TIMEOUT");
		}
	};

	protected void doSpeedTest() {
		OkHttpClient speedClient = new OkHttpClient();
		Request speedRequest = new Request.Builder().url("https://service.example/apiv2/speed.txt").build();
		final long startTime = System.currentTimeMillis();

		// Posted before the call is enqueued so the timer covers the whole request.
		speedTimeoutHandler.postDelayed(speedTimeoutRunnable, 2000);

		speedCall = speedClient.newCall(speedRequest);
		speedCall.enqueue(new okhttp3.Callback() {
			@Override public void onFailure(Call call, IOException e) {
				Log.e("SPEEDTEST","POOR NETWORK ON FAILURE");

				speedTimeoutHandler.removeCallbacks(speedTimeoutRunnable);
			}

			@Override public void onResponse(Call call, Response response) throws IOException {
				speedTimeoutHandler.removeCallbacks(speedTimeoutRunnable);

				// The body is read in full before the status check, which also closes the
				// response.
				response.body().string();
				if(!response.isSuccessful()){
					Log.e("SPEEDTEST","POOR NETWORK ON ERROR");

				}else{
					// Time counts from before the request was built; e.g. a successful reply after
					// 1500 ms sets isPoorNetwork false, while one taking 2000 ms or more leaves it
					// true.
					long time = System.currentTimeMillis() - startTime;
					if(time<2000){
						Log.e("SPEEDTEST","GOOD NETWORK: "+time);
						isPoorNetwork = false;
					}else {
						Log.e("SPEEDTEST", "POOR NETWORK: " + time);
					}
				}
			}
		});
	}

	public void onNewItemClicked(View v){
		Intent addFarrierServiceIntent = new Intent(this, a23_invoicing.class);
		// The same activity is opened with ID_TABELLA 3 here and 4 for invoice generation; only
		// this launch also passes the horse name and stable currency.
		addFarrierServiceIntent.putExtra("ID_TABELLA", 3);
		addFarrierServiceIntent.putExtra("HORSEID", HorseID);
		addFarrierServiceIntent.putExtra("HORSENAME", horseName);
		addFarrierServiceIntent.putExtra("CURRENCY", stableCurrency);
		startActivity(addFarrierServiceIntent);
	}

	public void onGenerateInvoiceClicked(View v){
		Intent generateInvoiceIntent= new Intent(this, a23_invoicing.class);
		generateInvoiceIntent.putExtra("ID_TABELLA", 4);
		generateInvoiceIntent.putExtra("HORSEID", HorseID);

		startActivity(generateInvoiceIntent);
	}

	public void onMediaClick(View v){
		Intent mediaIntent=new Intent(this, a19_media.class);
		// The HORSE_PK extra here carries the server ID string, not the integer key that onCreate
		// reads under the same name.
		mediaIntent.putExtra("HORSE_PK", HorseID);
		startActivity(mediaIntent);
	}


	public void setList(){
		// A row tap only logs its position; the actions sit on each row's delete button.
		a04_lst_tabelle.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
				Log.i("TEST","onListItemClick: " + position);
			}
		});

		ListAdapter adapter = new SimpleAdapter(a04_horse_dashboard_farrier.this, servicesData,R.layout.farrier_list,
				new String[] {"ZNAME","ZPRICE","ZDATE","ZSTATUS"}, new
				int[] {R.id.item_name,R.id.item_price,R.id.item_date,R.id.item_status
		})
		{
			@Override
			public View getView(final int position, View convertView, ViewGroup parent)
			{
				// SimpleAdapter fills the four text views from the map; this override only adds
				// the delete button's visibility and handler.
				View v = super.getView(position, convertView, parent);
				final Button b=(Button) v.findViewById(R.id.a04_btn_delete);

				String Status=servicesData.get(position).get("ZSTATUS");

				// Invoiced rows can't be deleted; visibility is set in both branches because a
				// recycled row view keeps its last value.
				if(Status.equals("Status: Invoice Sent")){
					b.setVisibility(View.GONE);
				}else{
					b.setVisibility(View.VISIBLE);
				}

				b.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View arg0) {
						// The row tapped, kept by itself: an earlier delete still under way moves the
						// positions once it removes its own row.
						final HashMap<String, String> service = servicesData.get(position);
						// The local row goes at once, before any server reply, so it stays deleted
						// locally whatever the server answers.
						db.delete("ZFARRIERSERVICES","ZSERVERID=?",new String[]{service.get("ZSERVERID")});
						u05_cursor_helper.load_horses(db);


						String token = appSettings.getString("access_token", "");

						// The same text goes both into the URL and into the form field "ID", e.g.
						// server ID 57 gives "?ID=57" in both places.
						String ID = "?ID="+service.get("ZSERVERID");
						// Without a token, the row is deleted from the database and the list only.
						if(token.length() > 0&&ID.length()>0) {
							// Deleting service then
							OkHttpClient client = new OkHttpClient();
							LayoutInflater inflater=getLayoutInflater();
							final View view_progress=inflater.inflate(R.layout.d99_msg_progress, null);
							TextView lbl_message=(TextView)view_progress.findViewById(R.id.d99_lbl_message);
							lbl_message.setText(getResources().getString(R.string.deleting));

							RequestBody formBody = new FormBody.Builder()
									.add("ID", ID)
									.build();
							Request request = new Request.Builder()
									.url("https://service.example/apiv2/DeleteHorseService.php" + ID)
									.addHeader("Authorization", "bearer " + token)
									.method("POST", RequestBody.create(null, new byte[0]))
									.post(formBody)
									.build();

							AlertDialog.Builder builder = new AlertDialog.Builder(
									a04_horse_dashboard_farrier.this);
							builder.setView(view_progress);
							// The progress dialog is shown before enqueueing and dismissed first
							// in both callbacks.
							final AlertDialog dialog = builder.show();
							Call call=client.newCall(request);
							call.enqueue(new okhttp3.Callback() {
								@Override
								public void onFailure(Call call, IOException e) {
									dialog.cancel();
									runOnUiThread(new Runnable() {
										@Override
										public void run() {
											// List changes go through the UI thread.
											servicesData.remove(service);
											notifyDataSetChanged();
										}
									});

								}

								@Override
								public void onResponse(Call call, Response response) throws IOException {
									dialog.cancel();
									response.body().string();
									// A failed status still drops the row from the list, matching
									// the database delete already done.
									if(!response.isSuccessful()){
										runOnUiThread(new Runnable() {
											@Override
											public void run() {
												System.out.println("DELETE INTERNET ERROR");
												servicesData.remove(service);
												notifyDataSetChanged();
											}
										});
									}else{
										// Among success codes only 200 removes the row from the
										// list; e.g. 204 leaves the list unchanged.
										if(response.code()==200){
											// ok
											runOnUiThread(new Runnable() {
												@Override
												public void run() {
													System.out.println("DELETE INTERNET ESUCCESS");
													servicesData.remove(service);
													notifyDataSetChanged();
												}
											});

										}else{
											runOnUiThread(new Runnable() {
												@Override
												public void run() {
												}
											});
										}
									}

								}
							});
						}else{
							// This branch runs on the click's UI thread, so the list can be
							// changed directly.
							servicesData.remove(service);
							notifyDataSetChanged();
						}
					}
				});

				return v;
			}



		};
		a04_lst_tabelle.setAdapter(adapter);
	}



	/**
	 * Replaces the default title with a centred custom view from app_bar, sets the dashboard title
	 * text and paints the bar with a two-colour left-to-right gradient.
	 */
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
		TextView textviewTitle = (TextView) viewActionBar.findViewById(R.id.actionbar_textview);
		textviewTitle.setText(getResources().getString(R.string.title_dashboard));

		GradientDrawable gradient = new GradientDrawable();
		gradient.setColors(new int[]{Color.parseColor("#157ae2"),
				Color.parseColor("#89cc5e")});
		gradient.setOrientation(GradientDrawable.Orientation.LEFT_RIGHT);
		abar.setBackgroundDrawable(gradient);
	}

	@Override
	protected void attachBaseContext(Context newBase) {

		// Wrapping the base context lets the Calligraphy library apply its fonts to views inflated
		// in this activity.
		super.attachBaseContext(CalligraphyContextWrapper.wrap(newBase));
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean retValue = true;

		switch(item.getItemId()){
			// Respond to the action bar's Up/Home button
			case android.R.id.home:

				finish();
				break;	        
			default:
				retValue = super.onOptionsItemSelected(item);
		}

		return retValue;
	}
}
