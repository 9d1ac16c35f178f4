/*
 * Screen that creates or edits one horse, stored in the local SQLite table ZHORSE and, when a
 * network check passes and an access token exists, also on the remote API. onCreate starts a
 * background speed test that may clear isPoorNetwork and, for an existing horse, fills the form
 * from the stored JSON row. The pick buttons open a01_tabelle, and onActivityResult copies the
 * chosen codes into the current_* fields. saveHorse validates the form, builds ContentValues and
 * either writes them locally or posts a multipart form, writing the row after the server answers.
 * deleteHorse removes the local row, then either tells the server or queues a ZDELETED record;
 * both paths end in finishAfterDelete.
 */
package com.telvonor.horsepal1;

import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.Switch;
import android.widget.TextView;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Locale;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.FormBody;
import okhttp3.MediaType;
import okhttp3.MultipartBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * db and appSettings are not declared in this class, so they are inherited from u10_base_activity;
 * every database write and token lookup below goes through them.
 */
public class a04_horse extends u10_base_activity
{

	ImageButton a04_btn_image;
	Button a04_btn_delete;

	Button 	a04_btn_stable;
	Button 	a04_btn_color;
	Button 	a04_btn_condition;
	Button 	a04_btn_breed;

	TextView a04_lbl_regular_name;

	EditText a04_txt_regular_name;
	EditText a04_txt_pet_name;
	EditText a04_txt_passport;
	EditText a04_txt_rfid;
	EditText a04_txt_year_of_birth;
	EditText a04_txt_height;

	Switch a04_swi_clipped;

	/**
	 * current_stable_pk is the local key stored in ZSTABLE, and current_stable_id is the server id
	 * sent as StableID. A pk of 0 means no stable was chosen, and isSaveable rejects it.
	 */
	int 	current_stable_id;
	int 	current_stable_pk;
	/**
	 * The color, condition and breed codes are list positions: onCreate uses them as indexes into
	 * the u60_list_holder arrays, and saving stores them and sends them with %d. For a new horse
	 * they stay 0 until a pick returns.
	 */
	int		current_color;
	int 	current_condition;
	int 	current_breed;

	/**
	 * Read from the IS_NEW extra, which defaults to true. It chooses insert or update, AddHorse or
	 * UpdateHorse, and whether the delete button is shown.
	 */
	boolean is_new;
	/**
	 * Local Z_PK of the edited row, from the HORSE_PK extra; it stays 0 for a new horse until an
	 * insert returns the new key.
	 */
	int 	horse_pk;

	/**
	 * Stays null until the image picker returns a bitmap; saveHorse then uploads the bundled
	 * default picture instead.
	 */
	File imageFile;

	/**
	 * Kept as a field so the timeout runnable can cancel the same call that doSpeedTest started.
	 */
	Call speedCall;

	/**
	 * Starts true and only the speed test's success branch sets it to false. Until that callback
	 * has run, saveHorse and deleteHorse take their offline paths.
	 */
	Boolean isPoorNetwork = true;
	Handler speedTimeoutHandler = new Handler();

	/**
	 * Posted 2000 ms after the test starts. Cancelling the call makes OkHttp deliver it to
	 * onFailure, so the flag stays true.
	 */
	Runnable speedTimeoutRunnable = new Runnable() {
		public void run() {
			speedCall.cancel();
			Log.e("SPEEDTEST", "POOR NETWORK ON TIMEOUT");
		};
	};

	// The network counts as good only if a small file is downloaded within 2 seconds
	protected void doSpeedTest(){

		// A fresh client with default settings is built for each test; no shared client is kept.
		OkHttpClient client = new OkHttpClient();
		Request request 	= new Request.Builder()
				.url("https://api-host.example/apiv2/speed.txt")
				.build();

		// The start time is taken before enqueueing, so the elapsed time covers queueing,
		// connecting and reading the whole body.
		final long startTime = System.currentTimeMillis();

		// This Handler is built in a field initializer, so it uses the looper of the thread that
		// creates the activity, and the timeout runs on the main thread.
		speedTimeoutHandler.postDelayed(speedTimeoutRunnable, 2000);

		speedCall = client.newCall(request);
		speedCall.enqueue(new Callback() {
			@Override
			public void onFailure(Call call, IOException e) {
				Log.e("SPEEDTEST", "POOR NETWORK ON FAILURE");
				// Removing the timeout here keeps it from firing later against a call that has
				// already ended.
				speedTimeoutHandler.removeCallbacks(speedTimeoutRunnable);
			}
			@Override
			public void onResponse(Call call, Response response) throws IOException {
				// Removed first, so the timeout cannot cancel the call while its body is still
				// being read.
				speedTimeoutHandler.removeCallbacks(speedTimeoutRunnable);
				// The body is read in full and thrown away; string() also closes it, and the
				// measured time includes the download.
				response.body().string();
				if(!response.isSuccessful()){
					Log.e("SPEEDTEST", "POOR NETWORK ON ERROR");
				} else {
					// Example: a reply after 850 ms gives 850 < 2000, a good network. A reply at
					// 2000 ms or later keeps the flag true, although the timeout usually cancels
					// the call first.
					long differenceInMilliseconds = System.currentTimeMillis() - startTime;
					if(differenceInMilliseconds < 2000){
						Log.e("SPEEDTEST", "GOOD NETWORK: "+differenceInMilliseconds);
						isPoorNetwork = false;
					} else {
						Log.e("SPEEDTEST", "POOR NETWORK: "+differenceInMilliseconds);
					}
				}
			}
		});

	}

	/**
	 * These are filled only when editing an existing horse; for a new horse they stay null. Both
	 * the update request and the deletion code read horse.
	 */
	JSONObject horse;
	JSONObject stable;

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.a04_horse);

		Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
		setSupportActionBar(toolbar);

		// The test runs in parallel with the rest of onCreate; a save made before it finishes
		// still sees isPoorNetwork as true.
		doSpeedTest();

		imageFile = null;

		a04_btn_image = (ImageButton) findViewById(R.id.a04_btn_image);
		a04_btn_delete = (Button) findViewById(R.id.a04_btn_delete);
		a04_btn_stable = (Button) findViewById(R.id.a04_btn_stable);
		a04_btn_color = (Button) findViewById(R.id.a04_btn_color);
		a04_btn_condition = (Button) findViewById(R.id.a04_btn_condition);
		a04_btn_breed = (Button) findViewById(R.id.a04_btn_breed);

		a04_lbl_regular_name = (TextView) findViewById(R.id.a04_lbl_regular_name);
		a04_txt_regular_name = (EditText) findViewById(R.id.a04_txt_regular_name);
		a04_txt_pet_name = (EditText) findViewById(R.id.a04_txt_pet_name);
		a04_txt_passport = (EditText) findViewById(R.id.a04_txt_passport);
		a04_txt_rfid = (EditText) findViewById(R.id.a04_txt_rfid);
		a04_txt_year_of_birth = (EditText) findViewById(R.id.a04_txt_year_of_birth);
		a04_txt_height = (EditText) findViewById(R.id.a04_txt_height);

		a04_swi_clipped = (Switch) findViewById(R.id.a04_swi_clipped);

		// The extra defaults to true, so an intent without IS_NEW opens an empty form.
		is_new = getIntent().getBooleanExtra("IS_NEW", true);
		if (is_new) {
			setTitle(getResources().getString(R.string.LBL_NEW_HORSE));
			a04_btn_delete.setVisibility(View.GONE);
		}
		else {
			// getInt and getString throw when a key is missing. Every statement after the failing
			// one in this block is skipped, so later fields stay empty.
			try {
				a04_btn_delete.setVisibility(View.VISIBLE);
				horse_pk = getIntent().getIntExtra("HORSE_PK", 0);
				horse = u70_utility.getHorseFromPK(horse_pk);
				// The horse row stores the stable's local pk. The stable row is then looked up to
				// get the server id that requests must send.
				current_stable_pk = horse.getInt("ZSTABLE");
				stable = u70_utility.getStableFromPK(current_stable_pk);
				current_stable_id = stable.getInt("ZSERVERID");

				a04_txt_regular_name.setText(horse.getString("ZNAME"));
				a04_txt_pet_name.setText(horse.getString("ZPETNAME"));
				a04_txt_passport.setText(horse.getString("ZPASSPORTNUMBER"));
				a04_txt_rfid.setText(horse.getString("ZRFID"));
				a04_txt_year_of_birth.setText(horse.getString("ZYOB"));
				a04_txt_height.setText(horse.getString("ZHEIGHT"));

				a04_btn_stable.setText(stable.getString("ZNAME"));

				// Stored codes are copied into the current_* fields, so saving without new picks
				// writes the same values back.
				current_breed = horse.getInt("ZBREED");
				current_color = horse.getInt("ZCOLOUR");
				current_condition = horse.getInt("ZCONDITION");

				// The stored codes are used directly as array indexes, so they must be within the
				// bounds of these lists; a breed that is not (the sync stores -1 for a breed name not
				// in the list) shows no breed.
				if (current_breed >= 0 && current_breed < u60_list_holder.horse_breeds.length) a04_btn_breed.setText(u60_list_holder.horse_breeds[current_breed]);
				a04_btn_color.setText(u60_list_holder.horse_colors[current_color]);
				a04_btn_condition.setText(u60_list_holder.horse_conditions[current_condition]);

				a04_swi_clipped.setChecked(horse.getBoolean("ZISCLIPPED"));
			}
			catch (JSONException e) { e.printStackTrace(); }
		}
	}

	public void onDeleteHorseClick(View v)
	{
		// The positive button runs deleteHorse; the negative one has no listener and only closes
		// the dialog.
		AlertDialog d = new AlertDialog.Builder(this)
				.setMessage(getResources().getString(R.string.lbl_cancella_item))
				.setPositiveButton(getResources().getString(R.string.lbl_cancella_si), new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int id) {
						deleteHorse();
					}
				})
				.setNegativeButton   (getResources().getString(R.string.lbl_cancella_no), null)
				.setIcon(android.R.drawable.ic_dialog_alert)
				.show();

		// getButton is called after show() because the dialog's buttons exist only once it is
		// shown; the null checks cover a button that was not created.
		Button si = d.getButton(AlertDialog.BUTTON_POSITIVE);
		if (si != null) {
			si.setTextColor(Color.RED);
		}

		Button no = d.getButton(AlertDialog.BUTTON_NEGATIVE);
		if (no != null) {
			no.setTextColor(ContextCompat.getColor(this, R.color.horsepalGreen));
		}

	}

	/**
	 * The local row is deleted and the horse cache reloaded before any network call, so the horse
	 * is gone locally whatever the server says. Afterwards, a poor network or a missing token
	 * leads to horseDeleted, which queues the deletion. An empty server id finishes at once, since
	 * there is nothing to remove on the server. Otherwise RemoveHorse.php is called.
	 */
	private void deleteHorse()
	{
		// Cancello l'entry dell'horse
		db.delete("ZHORSE", "Z_PK=" + horse_pk, null);
		u05_cursor_helper.load_horses(db);

		String token = appSettings.getString("access_token", "");

		// Stays empty if ZSERVERID is missing, which sends control to the branch that finishes
		// without calling the server.
		String id = "";
		try {
			id = horse.getString("ZSERVERID");
		} catch (JSONException e) {
			e.printStackTrace();
		}

		if (isPoorNetwork == true){
			horseDeleted();
		} else {
			if(token.length() > 0) {
				if (id.length() > 0) {
					OkHttpClient client = new OkHttpClient();

					View messageView = getLayoutInflater().inflate(R.layout.d99_msg_progress, null);
					TextView  lblMessage = (TextView) messageView.findViewById(R.id.d99_lbl_message);
					lblMessage.setText(getResources().getString(R.string.deleting));

					RequestBody formBody = new FormBody.Builder()
							.add("ID", id)
							.build();

					// post(formBody) replaces the empty body set by method(), so the ID form is
					// what is sent.
					Request request = new Request.Builder()
							.url("https://api-host.example/apiv2/RemoveHorse.php")
							.addHeader("Authorization", "bearer " + token)
							.method("POST", RequestBody.create(null, new byte[0]))
							.post(formBody)
							.build();

					// Progress dialog shown while the request runs; each callback path cancels it
					// first.
					final AlertDialog.Builder builder = new AlertDialog.Builder(this);
					builder.setView(messageView);
					final AlertDialog alertDialog = builder.show();

					// OkHttp runs these callbacks on a background thread, so every activity step
					// is posted through runOnUiThread.
					client.newCall(request).enqueue(new Callback() {
						@Override
						public void onFailure(Call call, IOException e) {
							alertDialog.cancel();
							runOnUiThread(new Runnable() {
								@Override
								public void run() {
									horseDeleted();
								}
							});
						}

						@Override
						public void onResponse(Call call, Response response) throws IOException {
							alertDialog.cancel();
							response.body().string();
							if (!response.isSuccessful()) {
								runOnUiThread(new Runnable() {
									@Override
									public void run() {
										horseDeleted();
									}
								});
							} else {
								// isSuccessful accepts any 2xx code, but only exactly 200 counts
								// as removed. Another 2xx, such as 204, falls through and queues
								// the deletion.
								if (response.code() == 200) {
									runOnUiThread(new Runnable() {
										@Override
										public void run() {
											finishAfterDelete();
										}
									});
								} else {
									runOnUiThread(new Runnable() {
										@Override
										public void run() {
											horseDeleted();
										}
									});
								}
							}
						}
					});
				} else {
					finishAfterDelete();
				}
			} else {
				horseDeleted();
			}
		}
	}

	// Records the deletion locally so it can be sent to the server later
	private void horseDeleted(){

		// Stays 0 if the key is missing. Only ids above 0 are queued: a horse saved offline has
		// ZSERVERID 0 and was never on the server.
		int id = 0;
		try {
			id = horse.getInt("ZSERVERID");
		} catch (JSONException e) {
			e.printStackTrace();
		}

		if(id > 0 ){
			ContentValues values = new ContentValues();
			values.clear();
			values.put("ZSERVERID", id);
			values.put("ZTYPE", 1);
			// ZDATE holds epoch milliseconds from the current time.
			values.put("ZDATE", Calendar.getInstance().getTime().getTime());
			db.insertOrThrow("ZDELETED", null, values);
		}

		finishAfterDelete();

	}

	private void finishAfterDelete(){

		// The launching intent is reused as the result, with HORSE_DELETED set to true. When the
		// activity is embedded, the result goes to the parent activity instead.
		Intent data = getIntent();
		data.putExtra("HORSE_DELETED", true);
		if (getParent() == null) { setResult(RESULT_OK, data); }
		else { getParent().setResult(RESULT_OK, data); }

		finish();

	}

	/**
	 * Validation comes first. Then the ContentValues are built from the form and the current_*
	 * codes. A poor network or a missing token leads to saveHorseLocally, and otherwise the form
	 * is posted to the server, which decides whether the local row is written.
	 */
	public void saveHorse(View v)
	{

		// Resets the label that isSaveable may have turned red on an earlier attempt.
		a04_lbl_regular_name.setTextColor(Color.WHITE);

		// isSaveable returns the literal "OK" or the text of an error message, so the check
		// compares strings.
		String is_saveable = isSaveable();
		if (is_saveable.equals("OK")) {

			// An empty or non-numeric year falls back to 0; for example "19x8" is stored as 0.
			int yob = 0;
			try { yob = Integer.parseInt(a04_txt_year_of_birth.getText().toString()); }
			catch (java.lang.NumberFormatException e) { }

			// Float.parseFloat takes only a dot, so "1,65" is read as "1.65", as the form part below
			// sends it.
			float height_f = 0f;
			try { height_f = Float.parseFloat(a04_txt_height.getText().toString().replace(",", ".")); }
			catch (java.lang.NumberFormatException e) { }

			ContentValues values = new ContentValues();
			values.clear();

			values.put("ZCOLOUR", 		current_color);
			values.put("ZCONDITION", 	current_condition);
			values.put("ZISCLIPPED", 	a04_swi_clipped.isChecked());
			values.put("ZYOB", 			yob);
			values.put("ZBREED", 		current_breed);
			values.put("ZSTABLE", 		current_stable_pk);
			values.put("ZHEIGHT",		height_f);
			values.put("ZNAME", 		a04_txt_regular_name.getText().toString());
			values.put("ZPASSPORTNUMBER", 	a04_txt_passport.getText().toString());
			values.put("ZPETNAME", 		a04_txt_pet_name.getText().toString());
			values.put("ZRFID", 		a04_txt_rfid.getText().toString());
			// ZLASTUPDATE is epoch milliseconds, while the form part LastUpdate sends a formatted
			// string.
			values.put("ZLASTUPDATE", 	Calendar.getInstance().getTime().getTime());

			System.out.println(Calendar.getInstance().getTime().getTime());

			// Online, the ZHORSE row is written in the response handlers below, after the server
			// answers 201 or 200. Without the server it is written by saveHorseLocally.
			u05_cursor_helper.load_horses(db);

			String token = appSettings.getString("access_token", "");
			if (isPoorNetwork == true){
				saveHorseLocally(values);
			} else {
				if(token.length() > 0) {
					File fToUpload = null;
					// Without a picked image, the bundled horse_web drawable is written to a cache
					// PNG. Each request therefore always has a userfile part.
					if(imageFile  == null){
						// No picked image: upload the default horse picture
						try {
							// The name comes from the horse name and the current millis, for
							// example "Star_image_12345.png"; isSaveable has already made sure the
							// name is not empty.
							fToUpload = new File(getCacheDir(), String.format(Locale.getDefault(), "%s_image_%d.png", a04_txt_regular_name.getText().toString(), Calendar.getInstance().getTimeInMillis()));
							fToUpload.createNewFile();

							ByteArrayOutputStream bos = new ByteArrayOutputStream();
							Bitmap bitmap = BitmapFactory.decodeResource(getResources(), R.drawable.horse_web);
							bitmap.compress(Bitmap.CompressFormat.PNG, 0 /*ignored for PNG*/, bos);
							byte[] bitmapdata = bos.toByteArray();

							FileOutputStream fos = new FileOutputStream(fToUpload);
							fos.write(bitmapdata);
							fos.flush();
							fos.close();

						} catch (Exception e) {
							e.printStackTrace();
						}

					} else {
						fToUpload = imageFile;
					}

					OkHttpClient client = new OkHttpClient();

					View messageView = getLayoutInflater().inflate(R.layout.d99_msg_progress, null);
					TextView  lblMessage = (TextView) messageView.findViewById(R.id.d99_lbl_message);

					// Formatted in the device's default locale and time zone.
					DateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault());
					String date = dateFormat.format(Calendar.getInstance().getTime());

					Request request = null;
					// Both forms carry the same fields. AddHorse has no ID and empty pedigree
					// fields. UpdateHorse sends the server ID and the six pedigree strings read
					// from the stored row, which this screen cannot edit. Height keeps the
					// comma-to-dot change and falls back to "0" when empty, like YOB.
					if(is_new) {
						lblMessage.setText(getResources().getString(R.string.saving));

						RequestBody formBody = new MultipartBody.Builder()
								.setType(MultipartBody.FORM)
								.addFormDataPart("Name", a04_txt_regular_name.getText().toString())
								.addFormDataPart("BeaconName","")						// beacon_name
								.addFormDataPart("RFID", a04_txt_rfid.getText().toString())
								.addFormDataPart("Height", (a04_txt_height.getText().toString().replace(",", ".").length() > 0) ? a04_txt_height.getText().toString().replace(",", ".") : "0")
								.addFormDataPart("YOB", (a04_txt_year_of_birth.getText().toString().length() > 0) ? a04_txt_year_of_birth.getText().toString() : "0")
								.addFormDataPart("DateOfBirth", "null")
								.addFormDataPart("PassportNumber", a04_txt_passport.getText().toString())
								.addFormDataPart("Condition", String.format(Locale.getDefault(), "%d", current_condition))
								.addFormDataPart("Clipped", (a04_swi_clipped.isChecked()) ? "1" : "0")
								.addFormDataPart("StableID", String.format( Locale.getDefault(),"%d", current_stable_id))
								.addFormDataPart("Breed", String.format( Locale.getDefault(),"%d", current_breed ))
								.addFormDataPart("BreedDad", "")
								.addFormDataPart("BreedGranPaDad", "")
								.addFormDataPart("BreedGranMaDad", "")
								.addFormDataPart("BreedMom", "")
								.addFormDataPart("BreedGranPaMom", "")
								.addFormDataPart("BreedGranMaMom", "")
								.addFormDataPart("PetName", a04_txt_pet_name.getText().toString())
								.addFormDataPart("Color", String.format( Locale.getDefault(), "%d",current_color))
								.addFormDataPart("DateOfDeath","null")
								.addFormDataPart("LastUpdate", date)
								.addFormDataPart("userfile", fToUpload.getName(), RequestBody.create(MediaType.parse("image/png"), fToUpload))
								.build();

						request = new Request.Builder()
								.url("https://api-host.example/apiv2/AddHorse.php")
								.addHeader("Authorization", "bearer " + token)
								.method("POST", RequestBody.create(null, new byte[0]))
								.post(formBody)
								.build();
					} else {
						lblMessage.setText(getResources().getString(R.string.updating));

						// Each value stays empty if its key is missing; a JSONException also skips
						// the reads after it.
						String id = "";
						String BreedDad = "";
						String BreedGranPaDad = "";
						String BreedGranMaDad = "";
						String BreedMom = "";
						String BreedGranPaMom = "";
						String BreedGranMaMom = "";

						try {
							id = horse.getString("ZSERVERID");
							BreedDad = horse.getString("ZBREEDDAD");
							BreedGranPaDad = horse.getString("ZBREEDGRANPADAD");
							BreedGranMaDad = horse.getString("ZBREEDGRANMADAD");
							BreedMom = horse.getString("ZBREEDMOM");
							BreedGranPaMom = horse.getString("ZBREEDGRANPAMOM");
							BreedGranMaMom = horse.getString("ZBREEDGRANMAMOM");
						} catch (JSONException e) {
							e.printStackTrace();
						}

						RequestBody formBody = new MultipartBody.Builder()
								.setType(MultipartBody.FORM)
								.addFormDataPart("ID", id)
								.addFormDataPart("Name", a04_txt_regular_name.getText().toString())
								.addFormDataPart("BeaconName","")						// beacon_name
								.addFormDataPart("RFID", a04_txt_rfid.getText().toString())
								.addFormDataPart("Height", (a04_txt_height.getText().toString().replace(",", ".").length() > 0) ? a04_txt_height.getText().toString().replace(",", ".") : "0")
								.addFormDataPart("YOB", (a04_txt_year_of_birth.getText().toString().length() > 0) ? a04_txt_year_of_birth.getText().toString() : "0")
								.addFormDataPart("DateOfBirth", "null")
								.addFormDataPart("PassportNumber", a04_txt_passport.getText().toString())
								.addFormDataPart("Condition", String.format(Locale.getDefault(), "%d", current_condition))
								.addFormDataPart("Clipped", (a04_swi_clipped.isChecked()) ? "1" : "0")
								.addFormDataPart("StableID", String.format( Locale.getDefault(),"%d", current_stable_id))
								.addFormDataPart("Breed", String.format( Locale.getDefault(),"%d", current_breed ))
								.addFormDataPart("BreedDad", BreedDad)
								.addFormDataPart("BreedGranPaDad", BreedGranPaDad)
								.addFormDataPart("BreedGranMaDad", BreedGranMaDad)
								.addFormDataPart("BreedMom", BreedMom)
								.addFormDataPart("BreedGranPaMom", BreedGranPaMom)
								.addFormDataPart("BreedGranMaMom", BreedGranMaMom)
								.addFormDataPart("PetName", a04_txt_pet_name.getText().toString())
								.addFormDataPart("Color", String.format( Locale.getDefault(), "%d",current_color))
								.addFormDataPart("DateOfDeath","null")
								.addFormDataPart("LastUpdate", date)
								.addFormDataPart("userfile", fToUpload.getName(), RequestBody.create(MediaType.parse("image/png"), fToUpload))
								.build();

						request = new Request.Builder()
								.url("https://api-host.example/apiv2/UpdateHorse.php")
								.addHeader("Authorization", "bearer " + token)
								.method("POST", RequestBody.create(null, new byte[0]))
								.post(formBody)
								.build();

					}

					final AlertDialog.Builder builder = new AlertDialog.Builder(this);
					builder.setView(messageView);
					final AlertDialog alertDialog = builder.show();

					client.newCall(request).enqueue(new Callback() {
						@Override
						public void onFailure(Call call, IOException e) {
							alertDialog.cancel();
                            runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    u70_utility.showErrorDialogAndFinish(a04_horse.this, getResources().getString(R.string.ERR_HORSE_NOT_SAVED)).show();
                                }
                            });
						}

						@Override
						public void onResponse(Call call, Response response) throws IOException {
							alertDialog.cancel();
							// The body is read once here; only the 201 branch parses it.
							String myResponse = response.body().string();
							if (!response.isSuccessful()) {
								runOnUiThread(new Runnable() {
									@Override
									public void run() {
										u70_utility.showErrorDialogAndFinish(a04_horse.this, getResources().getString(R.string.ERR_HORSE_NOT_SAVED)).show();
									}
								});
							} else {
								// For a new horse, a 201 reply is parsed as JSON. Its ID becomes
								// ZSERVERID, the row is inserted and horse_pk takes the returned
								// key. The finally block closes the screen even if ID is missing.
								if (response.code() == 201) {
									try {
										final JSONObject json = new JSONObject(myResponse);
										if (is_new) {
											runOnUiThread(new Runnable() {
												@Override
												public void run() {
													try {
														values.put("ZSERVERID", json.getInt("ID"));
														horse_pk = (int) db.insertOrThrow("ZHORSE", null, values);
														u05_cursor_helper.load_horses(db);
													} catch (JSONException e) {
														e.printStackTrace();
													} finally {
														finish();
													}
												}
											});
										}
									} catch (JSONException e) {
										e.printStackTrace();
									}
								} else if (response.code() == 200) {
									// Copies the six pedigree strings from the loaded row into
									// values, then updates by Z_PK with CONFLICT_FAIL, reloads the
									// cache and closes the screen.
									runOnUiThread(new Runnable() {
										@Override
										public void run() {
											try {
												values.put("ZBREEDDAD", horse.getString("ZBREEDDAD"));
												values.put("ZBREEDGRANMADAD", horse.getString("ZBREEDGRANMADAD"));
												values.put("ZBREEDGRANMAMOM", horse.getString("ZBREEDGRANMAMOM"));
												values.put("ZBREEDGRANPADAD", horse.getString("ZBREEDGRANPADAD"));
												values.put("ZBREEDGRANPAMOM", horse.getString("ZBREEDGRANPAMOM"));
												values.put("ZBREEDMOM", horse.getString("ZBREEDMOM"));

											} catch (JSONException e) {
												e.printStackTrace();
											}

											db.updateWithOnConflict("ZHORSE", values, "Z_PK = " + horse_pk, null, SQLiteDatabase.CONFLICT_FAIL);
											u05_cursor_helper.load_horses(db);
											a04_horse.this.finish();
										}
									});

								} else {
									// Any other 2xx code is reported as not saved, the same as a
									// failed request.
									runOnUiThread(new Runnable() {
										@Override
										public void run() {
											u70_utility.showErrorDialogAndFinish(a04_horse.this, getResources().getString(R.string.ERR_HORSE_NOT_SAVED)).show();
										}
									});
								}
							}
						}
					});
				} else {
					// No token: the horse is kept locally, the same as on a poor network.
					saveHorseLocally(values);
				}
			}
		} else {
			u70_utility.showErrorDialog(this, is_saveable).show();
		}
	}

	// Keeps the horse on the device only; a new one has server id 0 until the next sync uploads it
	private void saveHorseLocally(ContentValues values)
	{
		// An insert sets ZSERVERID to 0. An update leaves ZSERVERID as it is because values does
		// not contain it, and it binds the pk as an argument.
		if (is_new) {
			values.put("ZSERVERID", 0);
			db.insertOrThrow("ZHORSE", null, values);
		} else {
			db.updateWithOnConflict("ZHORSE", values, "Z_PK = ?", new String[]{String.valueOf(horse_pk)}, SQLiteDatabase.CONFLICT_FAIL);
		}
		u05_cursor_helper.load_horses(db);
		finish();
	}

	/**
	 * The checks run in order and the first failure wins: no stable, then an empty name, which
	 * turns the label red, then a duplicate name for a new horse only. Editing may keep a name
	 * that another row already uses.
	 */
	private String isSaveable()
	{
		if (current_stable_pk == 0) {
			return getResources().getString(R.string.ERR_SELECT_STABLE);
		}

		if(a04_txt_regular_name.getText().toString().length() == 0) {
			a04_lbl_regular_name.setTextColor(Color.RED);
			return getResources().getString(R.string.ERR_MANDATORY_FILEDS_HORSE);
		}

		if (is_new && u70_utility.getHorseFromName(a04_txt_regular_name.getText().toString()) != null) {
			return getResources().getString(R.string.ERR_HORSE_NOT_UNIQUE);
		}
		return "OK";
	}

	public void onSelectImageClick(View v)
	{
		// The minimum size must be set before pickImage. The result arrives in onActivityResult
		// under u70_image_picker.REQUEST_CODE.
		u70_image_picker.setMinQuality(400, 300);
		u70_image_picker.pickImage(this, getResources().getString(R.string.a04_horse_document_select_image));
	}

	public void onSelectColorClick(View v)
	{
		// The same number is sent as ID_TABELLA and used as the request code; onActivityResult
		// switches on it to know which field to fill.
		Intent i = new Intent(this, a01_tabelle.class);
		i.putExtra("ID_TABELLA", 203);
		startActivityForResult(i, 203);
	}

	public void onSelectConditionClick(View v)
	{
		Intent i = new Intent(this, a01_tabelle.class);
		i.putExtra("ID_TABELLA", 202);
		startActivityForResult(i, 202);
	}

	public void onSelectBreedClick(View v)
	{
		Intent i = new Intent(this, a01_tabelle.class);
		i.putExtra("ID_TABELLA", 204);
		startActivityForResult(i, 204);
	}

	public void onSelectStableClick(View v)
	{
		Intent i = new Intent(this, a01_tabelle.class);
		i.putExtra("ID_TABELLA", 10);
		startActivityForResult(i, 10);
	}


	/**
	 * Only RESULT_OK is handled, so a cancelled pick keeps the current value. A missing id extra
	 * gives 0.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		super.onActivityResult(requestCode, resultCode, data);
		if(resultCode == RESULT_OK)
		{
			switch(requestCode)
			{

				case 10:
				{
					a04_btn_stable.setText(data.getStringExtra("STABLE_NAME"));
					current_stable_id = data.getIntExtra("STABLE_ID", 0);
					// A returned pk of 0 leaves the form unsaveable until another stable is
					// picked.
					current_stable_pk = data.getIntExtra("STABLE_PK", 0);
				} break;

				case 203:
				{
					a04_btn_color.setText(data.getStringExtra("ITEM_VALUE"));
					current_color = data.getIntExtra("ITEM_ID", 0);
				} break;

				case 202:
				{
					a04_btn_condition.setText(data.getStringExtra("ITEM_VALUE"));
					current_condition = data.getIntExtra("ITEM_ID", 0);
				} break;

				case 204:
				{
					a04_btn_breed.setText(data.getStringExtra("ITEM_VALUE"));
					current_breed = data.getIntExtra("ITEM_ID", 0);
				} break;

				// image picker result
				case u70_image_picker.REQUEST_CODE:
				{
					// The bitmap is shown and also saved as a cache PNG named from the current
					// name field, which may still be empty, as in "_image_12345.png". Each pick
					// makes a new file, and imageFile points to the latest.
					Bitmap bm = u70_image_picker.getImageFromResult(this, requestCode, resultCode, data);
					if(bm != null) {
						a04_btn_image.setImageBitmap(bm);

						try {
							imageFile = new File(getCacheDir(), String.format(Locale.getDefault(), "%s_image_%d.png", a04_txt_regular_name.getText().toString(), Calendar.getInstance().getTimeInMillis()));
							imageFile.createNewFile();

							ByteArrayOutputStream bos = new ByteArrayOutputStream();
							bm.compress(Bitmap.CompressFormat.PNG, 0 /*ignored for PNG*/, bos);
							byte[] bitmapdata = bos.toByteArray();

							FileOutputStream fos = new FileOutputStream(imageFile);
							fos.write(bitmapdata);
							fos.flush();
							fos.close();

						} catch (Exception e) {
							e.printStackTrace();
						}
					}
				} break;
			}
		}
	}
}
