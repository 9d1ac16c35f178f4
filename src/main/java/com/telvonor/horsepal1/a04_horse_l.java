/*
 * Edits one horse record as a ListView of u04_item rows, where each row's type code picks its
 * widget (photo button, picker label, text field or switch) and, minus 100, is its index in items.
 * Listeners and onActivityResult copy input back into the rows and the current_* IDs and set
 * alert_on_pop, which makes back ask to save. Saving runs isSaveable, writes ZHORSE through db,
 * then uploads a multipart form if the startup speed test finished fast and a token exists.
 * Deleting drops the local rows, then deletes on the server or records the horse in ZDELETED.
 */
package com.telvonor.horsepal1;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.StrictMode;
import android.provider.MediaStore;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.Toolbar;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Base64;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.NumberPicker;
import android.widget.Switch;
import android.widget.TextView;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Locale;

import okhttp3.Call;
import okhttp3.FormBody;
import okhttp3.MediaType;
import okhttp3.MultipartBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import org.json.JSONException;
import org.json.JSONObject;

import uk.co.chrisjenx.calligraphy.CalligraphyContextWrapper;

/**
 * Uses db and appSettings, which are not declared here and so come through u10_base_activity; the
 * form state lives in the fields below and is shared by the adapter, the click and result
 * handlers, and the save and delete paths.
 */
public class a04_horse_l extends u10_base_activity {
    /**
     * Set to true by text edits, switch toggles, height picks and every activity result, and never
     * reset here; while true, onBackPressed asks whether to save before leaving.
     */
    Boolean alert_on_pop = false;

    /**
     * Caches the child views of one r00_horse_l row so a recycled row is rebound without
     * findViewById; watcher holds the TextWatcher added by the last bind so the next bind can
     * detach it before filling the field.
     */
    static class r04_horse_l_view_holder {
        ImageButton btn;
        EditText txt;
        TextView lbl_name;
        LinearLayout lay;
        TextView lbl;
        Switch swi;
        TextWatcher watcher;
    }

    /**
     * One form row. item_type picks the widget in getView and, minus 100, is the row's index in
     * items; item_value holds typed text, a decimal index into one of the adapter's string arrays
     * (empty when nothing is picked), or "1"/"0" for the two switches.
     */
    private class u04_item {
        int item_type;
        String item_name;
        String item_value;

        public u04_item(int item_type, String item_name, String item_value) {
            this.item_type = item_type;
            this.item_name = item_name;
            this.item_value = item_value;
        }
    }

    /**
     * Binds rows from the list it was given, which is the activity's own items, so a change made
     * anywhere in the activity shows after notifyDataSetChanged.
     */
    private class u04_horse_l_adapter extends BaseAdapter {
        private Activity activity;
        private LayoutInflater inflater = null;
        private EditText active_field;
        protected ArrayList<u04_item> items;
        protected String[] breeds;
        protected String[] colors;
        protected String[] conditions;
        protected String[] rug_types;
        protected String[] sex_types;

        /**
         * Loads the five label arrays once; picker rows store an index, and getView turns it into
         * text through these arrays, e.g. a breed value of "3" shows breeds[3].
         */
        public u04_horse_l_adapter(Activity activity, ArrayList<u04_item> items) {
            inflater = (LayoutInflater) activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            this.activity = activity;
            this.items = items;
            breeds = getResources().getStringArray(R.array.horse_breeds);
            colors = getResources().getStringArray(R.array.horse_colors);
            conditions = getResources().getStringArray(R.array.horse_conditions);
            rug_types = getResources().getStringArray(R.array.rug_types);
            sex_types = getResources().getStringArray(R.array.sex_types);

        }

        @Override
        public int getCount() {
            return items.size();
        }

        /**
         * Returns the position itself, not the row; handlers here read items directly by position.
         */
        @Override
        public Object getItem(int position) {
            return position;
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(final int pos, View view, ViewGroup parent) {
            View vi = view;
            final r04_horse_l_view_holder viewHolder;


            // Inflates only when the list offers no recycled view; hint colour and text size are
            // set once here because they are the same for every row type.
            if (view == null) {
                vi = inflater.inflate(R.layout.r00_horse_l, null);
                viewHolder = new r04_horse_l_view_holder();
                viewHolder.btn = vi.findViewById(R.id.r00_btn);
                viewHolder.txt = vi.findViewById(R.id.r00_txt);
                viewHolder.lbl_name = vi.findViewById(R.id.r00_lbl_name);
                viewHolder.lay = vi.findViewById(R.id.r00_lay);
                viewHolder.lbl = vi.findViewById(R.id.r00_lbl);
                viewHolder.swi = vi.findViewById(R.id.r00_swi);

                viewHolder.txt.setHintTextColor(Color.BLACK);
                viewHolder.lbl_name.setHintTextColor(Color.BLACK);
                viewHolder.lbl.setHintTextColor(Color.BLACK);

                viewHolder.lbl_name.setTextSize(15);
                viewHolder.lbl.setTextSize(15);



                // The row view's tag holds the holder; the child widgets get their own tags, the
                // type code, during binding.
                vi.setTag(viewHolder);
            } else {
                viewHolder = (r04_horse_l_view_holder) vi.getTag();
            }

            // Binding errors, such as a picker value that is not a number or is past the end of
            // its array, are printed and the row is returned as far as it was bound.
            try {
                final u04_item item = items.get(pos);

                // Each case sets the visibility of all four widgets (btn, txt, lbl, lay), because
                // a recycled row may still show the widget of the type it was bound to before.
                switch (item.item_type) {
                    case 100:
                        viewHolder.btn.setVisibility(View.VISIBLE);
                        // Tag 100 lets onActivityResult find this button with findViewWithTag(100)
                        // to show a newly picked photo.
                        viewHolder.btn.setTag(item.item_type);
                        // A loaded or picked photo is shown as it is; without one, the camera icon
                        // is decoded and scaled on every bind.
                        if (current_foto != null) {
                            viewHolder.btn.setImageBitmap(current_foto);
                        } else {
                            Bitmap ph_foto = BitmapFactory.decodeResource(getResources(), R.drawable.cameraicon);
                            // Scales to pic_width keeping the aspect ratio, with integer division:
                            // a 200x150 icon gives h = 400 * 150 / 200 = 300.
                            int h = (pic_width * ph_foto.getHeight()) / ph_foto.getWidth();
                            ph_foto = Bitmap.createScaledBitmap(ph_foto, pic_width, h, true);
                            viewHolder.btn.setImageBitmap(ph_foto);
                        }
                        viewHolder.txt.setVisibility(View.GONE);
                        viewHolder.lbl.setVisibility(View.GONE);
                        viewHolder.lay.setVisibility(View.GONE);
                        break;

                    case 101:
                    case 107:
                    case 108:
                    case 109:
                    case 110:
                    case 113:
                    case 121:
                        viewHolder.btn.setVisibility(View.GONE);
                        viewHolder.txt.setVisibility(View.GONE);
                        viewHolder.lbl.setVisibility(View.VISIBLE);
                        // The type code as tag lets onItemClick find the height label with
                        // findViewWithTag(which_item + 100).
                        viewHolder.lbl.setTag(item.item_type);
                        viewHolder.lbl.setHint(item.item_name);
                        viewHolder.lay.setVisibility(View.GONE);

                        switch (item.item_type) {
                            // Stable name and height are shown as stored; the other picker rows
                            // hold an index string that is parsed and looked up, and an empty
                            // value skips setText so nothing is parsed.
                            case 101: case 107: viewHolder.lbl.setText(item.item_value); break;
                            case 108: if (item.item_value.length() > 0) viewHolder.lbl.setText(breeds[Integer.parseInt(item.item_value)]); break;
                            case 109: if (item.item_value.length() > 0) viewHolder.lbl.setText(colors[Integer.parseInt(item.item_value)]); break;
                            case 110: if (item.item_value.length() > 0) viewHolder.lbl.setText(conditions[Integer.parseInt(item.item_value)]); break;
                            case 113: if (item.item_value.length() > 0) viewHolder.lbl.setText(rug_types[Integer.parseInt(item.item_value)]);break;
                            case 121: if (item.item_value.length() > 0) viewHolder.lbl.setText(sex_types[Integer.parseInt(item.item_value)]);break;
                        }
                        break;

                    case 102:
                    case 103:
                    case 104:
                    case 105:
                    case 106:
                    case 114:
                    case 115:
                    case 116:
                    case 117:
                    case 118:
                    case 119:
                    case 120:
                    case 122:
                        viewHolder.btn.setVisibility(View.GONE);
                        viewHolder.txt.setVisibility(View.VISIBLE);
                        // The tag is the type code; the focus listener subtracts 100 to reach the
                        // row, so tag 104 maps to items.get(4).
                        viewHolder.txt.setTag(item.item_type);
                        viewHolder.lbl.setVisibility(View.GONE);
                        viewHolder.lay.setVisibility(View.GONE);

                        viewHolder.txt.setHint(item.item_name);
                        // The watcher of an earlier bind goes first, so filling the row marks no change.
                        viewHolder.txt.removeTextChangedListener(viewHolder.watcher);
                        // Setting "" clears text left over from the row this view showed before.
                        if (item.item_value.length() > 0) viewHolder.txt.setText(item.item_value);
                        else viewHolder.txt.setText("");


                        // A new listener replaces the one from the last bind. Text reaches
                        // item_value only here, when the field loses focus, which is why
                        // onSaveHorseLClick moves focus away before it reads items.
                        viewHolder.txt.setOnFocusChangeListener(new View.OnFocusChangeListener() {
                            @Override
                            public void onFocusChange(View view, boolean hasFocus) {
                                // Looked up on each call from the view's current tag, so a
                                // recycled field writes to the row it now shows.
                                u04_item item = items.get(((int) view.getTag()) - 100);
                                if (hasFocus) {
                                    // Remembers the focused field so that the loss of focus below
                                    // is matched with it.
                                    active_field = (EditText) view;
                                    System.out.println("ACTIVE " + active_field.getTag());
                                    mActive = (Integer) active_field.getTag();
                                    System.out.println("MACTIVE " + mActive);

                                } else {
                                    // Only the field that last gained focus writes back; a blur
                                    // reported for any other view is ignored.
                                    if (view == active_field) {
                                        item.item_value = active_field.getText().toString();
                                        // An emptied field gets its label back as hint.
                                        if (item.item_value.length() == 0) {
                                            active_field.setHint(item.item_name);
                                        }
                                    }
                                }
                            }
                        });
                        // The watcher only flags a change; item_value is written later by the
                        // focus listener.
                        viewHolder.watcher = new TextWatcher() {
                            @Override
                            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {
                            }

                            @Override
                            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {
                                alert_on_pop = true;
                            }

                            @Override
                            public void afterTextChanged(Editable editable) {
                            }
                        };
                        // Attached after setText above, so filling the field while binding does
                        // not set alert_on_pop.
                        viewHolder.txt.addTextChangedListener(viewHolder.watcher);
                        break;

                    case 111:
                    case 112:
                        viewHolder.btn.setVisibility(View.GONE);
                        viewHolder.txt.setVisibility(View.GONE);
                        viewHolder.lbl.setVisibility(View.GONE);
                        viewHolder.lay.setVisibility(View.VISIBLE);
                        viewHolder.lbl_name.setText(item.item_name);
                        viewHolder.swi.setTag(item.item_type);
                        // The switch is on only when the stored value is exactly "1".
                        viewHolder.swi.setChecked(item.item_value.equals("1"));

                        viewHolder.swi.setOnCheckedChangeListener(new Switch.OnCheckedChangeListener() {
                            @Override
                            public void onCheckedChanged(CompoundButton compoundButton, boolean is_checked) {
                                alert_on_pop = true;
                                // Writes "1" or "0" straight into the row found through the
                                // switch's tag, e.g. tag 111 gives items.get(11); save reads these
                                // two rows as ZISCLIPPED and ZISPONY.
                                u04_item item = items.get(((int) compoundButton.getTag()) - 100);
                                item.item_value = is_checked ? "1" : "0";
                            }
                        });
                        break;

                    // Any other type code gives an empty row with all four widgets hidden.
                    default:
                        viewHolder.btn.setVisibility(View.GONE);
                        viewHolder.txt.setVisibility(View.GONE);
                        viewHolder.lbl.setVisibility(View.GONE);
                        viewHolder.lay.setVisibility(View.GONE);
                        break;
                }
            } catch (Exception er) {
                er.printStackTrace();
            }
            return vi;
        }
    }



    /**
     * The form's rows; onCreate adds types 100 to 119 in order, so save and onActivityResult use
     * fixed indexes (1 stable, 2 name, 3 pet name, 4 passport, 5 RFID, 6 year, 7 height, 8 breed,
     * 9 colour, 10 condition, 11 and 12 switches, 13 rug type, 14 to 19 pedigree names).
     */
    ArrayList<u04_item> items;
    ListView a04_lst_horse_l;
    u04_horse_l_adapter adapter;
    /**
     * The stable's server ID, sent as StableID; current_stable_pk is its local key, stored as
     * ZSTABLE, and 0 there means no stable is chosen.
     */
    int current_stable_id;
    int current_stable_pk;
    Integer mActive;
    /**
     * Picker indexes saved to ZBREED, ZCOLOUR, ZCONDITION and ZRUGTYPE and sent to the server;
     * onActivityResult keeps them equal to the matching row values.
     */
    int current_breed, current_color, current_condition;
    int current_rug_type, current_sex;
    /**
     * Rows returned by u70_utility as JSON; horse is set only when editing an existing horse,
     * which is also the only case where the delete button shows.
     */
    JSONObject stable;
    JSONObject horse;
    /**
     * Local key of the horse: read from the intent when editing, or taken from the insert result
     * when a new horse is saved.
     */
    int horse_pk;
    /**
     * The photo shown in the first row and saved as ZIMAGE; null means the placeholder image is
     * used instead.
     */
    Bitmap current_foto;
    /**
     * A JPEG copy of the photo in the cache directory, uploaded as userfile on save; null until a
     * photo is loaded or picked.
     */
    File file_picture;
    boolean is_new;
    /**
     * Width in pixels to which the placeholder and picked photos are scaled, the height following
     * the aspect ratio.
     */
    final int pic_width = 400;
    TextView mTitle;
    /**
     * The speed-test call, kept so the timeout below can cancel it.
     */
    Call speedCall;
    /**
     * Starts true and is set false only by a speed test that succeeds in under 2000 ms; while
     * true, save and delete stay local.
     */
    Boolean isPoorNetwork = true;
    /**
     * Created with the activity on the main thread, so the timeout runs there; after 2 s it
     * cancels the call, which then ends in onFailure.
     */
    Handler speedTimeoutHandler = new Handler();
    Runnable speedTimeoutRunnable = new Runnable() {
        @Override
        public void run() {
            speedCall.cancel();
            Log.e("SPEEDTEST", "POOR NETWORK ON TIMEOUT");
        }
    };


    /**
     * Times one GET: a timeout posted for 2000 ms cancels the call, and a successful answer within
     * 2000 ms marks the network good. A failure, cancel, error code or slower answer leaves
     * isPoorNetwork true.
     */
    protected void doSpeedTest() {
        OkHttpClient client = new OkHttpClient();
        Request request = new Request.Builder().url("https://api.example/apiv2/speed.txt").build();
        final long startTime = System.currentTimeMillis();

        // The timeout is posted before the call starts, so it is already counting by the time any
        // callback can remove it.
        speedTimeoutHandler.postDelayed(speedTimeoutRunnable, 2000);

        speedCall = client.newCall(request);
        speedCall.enqueue(new okhttp3.Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                // A failure, including the cancel done by the timeout, only logs and removes the
                // timer.
                Log.e("SPEEDTEST", "POOR NETWORK ON FAILURE");
                speedTimeoutHandler.removeCallbacks(speedTimeoutRunnable);
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                // The timer goes first so it cannot cancel a call that has already answered.
                speedTimeoutHandler.removeCallbacks(speedTimeoutRunnable);
                // The body is never read; onResponse comes once the headers arrive, so the time
                // measured runs to the headers. isSuccessful reads only the status code, so it
                // still works after close.
                response.close();
                if (!response.isSuccessful()) {
                    Log.e("SPEEDTEST", "POOR NETWORK ON ERROR");
                } else {
                    long end_time = System.currentTimeMillis();
                    long speed_millis = end_time - startTime;

                    // Example: an answer after 850 ms marks the network good; one after 2100 ms
                    // leaves it poor.
                    if (speed_millis < 2000) {
                        Log.e("SPEEDTEST", "GOOD NETWORK: " + speed_millis);
                        // Written on OkHttp's callback thread and read later on the main thread by
                        // save and delete.
                        isPoorNetwork = false;
                    } else {
                        Log.e("SPEEDTEST", "POOR NETWORK: " + speed_millis);
                    }
                }
            }
        });
    }



    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.a04_horse_l);

        // Installs a VM policy built with no detections, replacing whatever policy was in force.
        StrictMode.VmPolicy.Builder builder = new StrictMode.VmPolicy.Builder();
        StrictMode.setVmPolicy(builder.build());

        // Toolbar setting
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        // Must run before mTitle is used below, since this is the call that assigns mTitle.
        setToolbarAndTitle();
        // Started here so it can finish before the user saves or deletes; until it ends,
        // isPoorNetwork stays true and both paths stay local.
        doSpeedTest();

        file_picture = null;
        items = new ArrayList<u04_item>();
        mActive = 0;

        a04_lst_horse_l = (ListView) findViewById(R.id.a04_lst_horse_l);
        // Without the IS_NEW extra the screen opens for a new horse.
        is_new = getIntent().getBooleanExtra("IS_NEW", true);

        Button a04_btn_delete = (Button) findViewById(R.id.a04_btn_delete_l);

        if (is_new) {
            mTitle.setText(getResources().getString(R.string.LBL_NEW_HORSE));
            String stable_name = "";

            // The help dialog is shown each time the screen opens for a new horse.
            u70_utility.showAppDialog(this, getResources().getString(R.string.alert), getResources().getString(R.string.MSG_HELP_HORSES)).show();

            // STABLE_PK 0, or no extra, means no stable is preselected; isSaveable then refuses to
            // save until one is picked in row 1.
            current_stable_pk = this.getIntent().getIntExtra("STABLE_PK", 0);
            if (current_stable_pk > 0) {
                stable = u70_utility.getStableFromPK(current_stable_pk);

                try {
                    // On a JSON error the name stays empty and current_stable_id keeps its default
                    // 0.
                    current_stable_id = stable.getInt("ZSERVERID");
                    stable_name = stable.getString("ZNAME");
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }

            // A horse not yet saved has nothing to delete.
            a04_btn_delete.setVisibility(View.GONE);

            // Pickers start at index 0 while their rows start empty, so the labels show hints
            // until a pick is made; 0 is what gets saved if nothing is picked.
            current_breed = 0;
            current_color = 0;
            current_condition = 0;
            current_rug_type = 0;
            current_sex = 0;

            // Rows must be added in type order: listeners find a row as tag minus 100 and save
            // reads fixed indexes, so a row inserted or moved here shifts all of them.
            items.add(new u04_item(100, "", ""));
            items.add(new u04_item(101, getResources().getString(R.string.a04_btn_stable), stable_name));
            items.add(new u04_item(102, getResources().getString(R.string.a04_lbl_regular_name), ""));
            items.add(new u04_item(103, getResources().getString(R.string.a04_lbl_pet_name), ""));
            items.add(new u04_item(104, getResources().getString(R.string.a04_lbl_passport), ""));
            items.add(new u04_item(105, getResources().getString(R.string.a04_lbl_rfid), ""));
            items.add(new u04_item(106, getResources().getString(R.string.a04_lbl_year_of_birth), ""));
            items.add(new u04_item(107, getResources().getString(R.string.a04_lbl_height), ""));
            items.add(new u04_item(108, getResources().getString(R.string.a04_btn_breed), ""));
            items.add(new u04_item(109, getResources().getString(R.string.a04_btn_color), ""));
            items.add(new u04_item(110, getResources().getString(R.string.a04_btn_condition), ""));
            // Switch rows start as "0", off.
            items.add(new u04_item(111, getResources().getString(R.string.a04_lbl_clipped), "0"));
            items.add(new u04_item(112, getResources().getString(R.string.a04_is_pony), "0"));
            items.add(new u04_item(113, getResources().getString(R.string.a04_btn_rug_type), ""));
            items.add(new u04_item(114, getResources().getString(R.string.ZBREEDDAD), ""));
            items.add(new u04_item(115, getResources().getString(R.string.ZBREEDMOM), ""));
            items.add(new u04_item(116, getResources().getString(R.string.ZBREEDGRANPADAD), ""));
            items.add(new u04_item(117, getResources().getString(R.string.ZBREEDGRANMADAD), ""));
            items.add(new u04_item(118, getResources().getString(R.string.ZBREEDGRANPAMOM), ""));
            items.add(new u04_item(119, getResources().getString(R.string.ZBREEDGRANMAMOM), ""));

        } else {
            try {
                a04_btn_delete.setVisibility(View.VISIBLE);

                // The local key of the horse to edit, also used later by the update and by delete.
                horse_pk = getIntent().getIntExtra("HORSE_PK", 0);
                horse = u70_utility.getHorseFromPK(horse_pk);

                mTitle.setText(horse.getString("ZNAME"));

                // The horse's ZSTABLE is the stable's local key; the server ID comes from the
                // stable row.
                current_stable_pk = horse.getInt("ZSTABLE");

                stable = u70_utility.getStableFromPK(current_stable_pk);
                current_stable_id = stable.getInt("ZSERVERID");

                // The same columns are read again as strings for the row values below; current_*
                // keep the int form that save and upload use.
                current_breed = horse.getInt("ZBREED");
                current_color = horse.getInt("ZCOLOUR");
                current_condition = horse.getInt("ZCONDITION");
                current_rug_type = horse.getInt("ZRUGTYPE");

                // ZIMAGE is read as Base64 text; the decoded bytes go through u70_utility.getImage
                // to give the bitmap shown in the first row.
                String image = horse.getString("ZIMAGE");
                if (image != null && image.length() > 0) {
                    current_foto = u70_utility.getImage(Base64.decode(image, Base64.DEFAULT));

                    try {
                        // A cache file named after the current milliseconds holds a JPEG copy, so
                        // an update can upload the existing photo as userfile without a new pick.
                        file_picture = new File(this.getCacheDir(), String.format(Locale.getDefault(), "image_%d.jpg", Calendar.getInstance().getTimeInMillis()));
                        file_picture.createNewFile();
                        ByteArrayOutputStream bos = new ByteArrayOutputStream();
                        // Quality 100; the loaded photo is written at its own size, not rescaled
                        // to pic_width as a picked one is.
                        current_foto.compress(Bitmap.CompressFormat.JPEG, 100, bos);
                        byte[] bitmapdata = bos.toByteArray();

                        FileOutputStream fos = new FileOutputStream(file_picture);
                        fos.write(bitmapdata);
                        fos.flush();
                        fos.close();

                    } catch (Exception e) {
                        e.printStackTrace();
                    }

                }

                // Same order as the new-horse rows, with values from the horse's columns; picker
                // rows get the column's number as text.
                items.add(new u04_item(100, "", ""));
                items.add(new u04_item(101, getResources().getString(R.string.a04_btn_stable), stable.getString("ZNAME")));
                items.add(new u04_item(102, getResources().getString(R.string.a04_lbl_regular_name), horse.getString("ZNAME")));
                items.add(new u04_item(103, getResources().getString(R.string.a04_lbl_pet_name), horse.getString("ZPETNAME")));
                items.add(new u04_item(104, getResources().getString(R.string.a04_lbl_passport), horse.getString("ZPASSPORTNUMBER")));
                items.add(new u04_item(105, getResources().getString(R.string.a04_lbl_rfid), horse.getString("ZRFID")));
                items.add(new u04_item(106, getResources().getString(R.string.a04_lbl_year_of_birth), horse.getString("ZYOB")));
                items.add(new u04_item(107, getResources().getString(R.string.a04_lbl_height), horse.getString("ZHEIGHT")));
                items.add(new u04_item(108, getResources().getString(R.string.a04_btn_breed), horse.getString("ZBREED")));
                items.add(new u04_item(109, getResources().getString(R.string.a04_btn_color), horse.getString("ZCOLOUR")));
                items.add(new u04_item(110, getResources().getString(R.string.a04_btn_condition), horse.getString("ZCONDITION")));
                items.add(new u04_item(111, getResources().getString(R.string.a04_lbl_clipped), horse.getString("ZISCLIPPED")));
                items.add(new u04_item(112, getResources().getString(R.string.a04_is_pony), horse.getString("ZISPONY")));
                items.add(new u04_item(113, getResources().getString(R.string.a04_btn_rug_type), horse.getString("ZRUGTYPE")));
                items.add(new u04_item(114, getResources().getString(R.string.ZBREEDDAD), horse.getString("ZBREEDDAD")));
                items.add(new u04_item(115, getResources().getString(R.string.ZBREEDMOM), horse.getString("ZBREEDMOM")));
                items.add(new u04_item(116, getResources().getString(R.string.ZBREEDGRANPADAD), horse.getString("ZBREEDGRANPADAD")));
                items.add(new u04_item(117, getResources().getString(R.string.ZBREEDGRANMADAD), horse.getString("ZBREEDGRANMADAD")));
                items.add(new u04_item(118, getResources().getString(R.string.ZBREEDGRANPAMOM), horse.getString("ZBREEDGRANPAMOM")));
                items.add(new u04_item(119, getResources().getString(R.string.ZBREEDGRANMAMOM), horse.getString("ZBREEDGRANMAMOM")));
            } catch (JSONException e) {
                // A missing column ends here, leaving items with only the rows added so far.
                e.printStackTrace();
            }
        }

        // The adapter shares this list, so later changes to items show after notifyDataSetChanged.
        adapter = new u04_horse_l_adapter(this, items);
        a04_lst_horse_l.setAdapter(adapter);


        // Picker rows open a01_tabelle with ID_TABELLA and use the same number as request code, so
        // each case in onActivityResult matches one case here; the height row opens a number
        // dialog instead.
        a04_lst_horse_l.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> parent, View view, int which_item, long id) {
                final u04_item item = items.get(which_item);
                final Intent intent = new Intent(a04_horse_l.this, a01_tabelle.class);

                switch (item.item_type) {
                    case 110: intent.putExtra("ID_TABELLA", 202); startActivityForResult(intent, 202); break;
                    case 109: intent.putExtra("ID_TABELLA", 203); startActivityForResult(intent, 203); break;
                    case 108: intent.putExtra("ID_TABELLA", 204); startActivityForResult(intent, 204); break;
                    case 113: intent.putExtra("ID_TABELLA", 205); startActivityForResult(intent, 205); break;
                    case 121: intent.putExtra("ID_TABELLA", 207); startActivityForResult(intent, 207); break;
                    // The stable list uses request code 10 and returns STABLE_NAME, STABLE_ID and
                    // STABLE_PK.
                    case 101: intent.putExtra("ID_TABELLA", 10); startActivityForResult(intent, 10); break;
                    case 107:
                        // Tag which_item + 100 equals the type code set on the label in getView,
                        // so for row 7 this finds the label tagged 107.
                        TextView lbl = (TextView)a04_lst_horse_l.findViewWithTag(which_item + 100);
                        onChangeHeightClick(lbl, item);
                        break;
                }

            }
        });

    }


    /**
     * The Up button finishes at once, without the unsaved-change question asked by onBackPressed.
     */
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean result;

        switch (item.getItemId()) {

            case android.R.id.home:
                finish();
                result = true;
                break;

            default:
                result = super.onOptionsItemSelected(item);
                break;
        }

        return result;
    }

    @Override
    public void onBackPressed() {
        // With no edit since opening, back leaves normally.
        if (!alert_on_pop) {
            super.onBackPressed();
        } else {
            // Asks whether to save: yes runs the save, which leaves through its own paths, and no
            // leaves without saving.
            AlertDialog confirmdialog = new AlertDialog.Builder(this)
                    .setMessage(getResources().getString(R.string.MSG_LEAVE_ON_UPDATE))
                    .setPositiveButton(getResources().getString(R.string.LBL_YES_SAVE),
                            new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int which) {
                                    // Saves with no view; onSaveHorseLClick does not read its
                                    // argument, and it finishes on its success paths or shows the
                                    // validation message.
                                    onSaveHorseLClick(null);
                                }
                            })
                    .setNegativeButton(getResources().getString(R.string.LBL_NO_DISMISS), new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int whichButton) {
                            // Calls the inherited onBackPressed, skipping this override so the
                            // question is not asked again.
                            a04_horse_l.super.onBackPressed();
                        }
                    }).setIcon(android.R.drawable.ic_dialog_alert).show();

            // getButton is read after show(), when the buttons exist; the null checks cover a
            // dialog without that button.
            Button si = confirmdialog.getButton(DialogInterface.BUTTON_POSITIVE);
            if (si != null) {
                si.setTextColor(ContextCompat.getColor(this, R.color.horsepalGreen));
            }

            Button no = confirmdialog.getButton(DialogInterface.BUTTON_NEGATIVE);
            if (no != null) {
                no.setTextColor(Color.RED);
            }
        }
    }

    /**
     * Opens a two-wheel picker for the height, whole part 0 to 20 and tenths 0 to 9, seeded from
     * the label's text. The chosen pair goes to setValue only when the positive button is pressed.
     */
    public void onChangeHeightClick (View v, final u04_item item) {
        @SuppressLint("InflateParams") View view = getLayoutInflater().inflate(R.layout.d98_float_picker, null);
        final NumberPicker number_int = (NumberPicker) view.findViewById(R.id.d98_num_integer);
        number_int.setWrapSelectorWheel(false);
        number_int.setMinValue(0);
        number_int.setMaxValue(20);
        final NumberPicker number_dec = (NumberPicker) view.findViewById(R.id.d98_num_decimal);
        number_dec.setWrapSelectorWheel(false);
        number_dec.setMinValue(0);
        number_dec.setMaxValue(9);

        // The label text is split on a dot, or else on a comma for locales that write decimals
        // with one. Example: "1.6" gives 1 and 6, "1,6" gives the same, and "16" or empty text
        // leaves both wheels at 0.
        final TextView lbl = (TextView) v;
        int value_int = 0;
        int value_dec = 0;
        String startingFloat = lbl.getText().toString();
        // The dot is escaped because split takes a regular expression.
        String[] try1 = startingFloat.split("\\.");
        if (try1.length != 2) {
            String[] try2 =  startingFloat.split(",");
            if (try2.length == 2) {
                value_int = Integer.parseInt(try2[0]);
                value_dec = Integer.parseInt(try2[1]);
            }
        } else {
            value_int = Integer.parseInt(try1[0]);
            value_dec = Integer.parseInt(try1[1]);
        }

        number_int.setValue(value_int);
        number_dec.setValue(value_dec);

        AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(this);
        dialogBuilder.setView(view);
        dialogBuilder.setTitle(getResources().getString(R.string.set_a_value));
        dialogBuilder.setPositiveButton(getResources().getString(R.string.set), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {
                setValue(lbl, item, number_int.getValue(), number_dec.getValue());
            }
        });

        // A null listener just dismisses the dialog, leaving the row unchanged.
        dialogBuilder.setNegativeButton(getResources().getString(R.string.close), null);
        AlertDialog dialog = dialogBuilder.show();


        Button si = dialog.getButton(AlertDialog.BUTTON_POSITIVE);
        if (si != null) {
            si.setTextColor(ContextCompat.getColor(this, R.color.horsepalGreen));
        }

        Button no = dialog.getButton(AlertDialog.BUTTON_NEGATIVE);
        if (no != null) {
            no.setTextColor(Color.RED);
        }
    }



    /**
     * Builds the height from the wheels, e.g. 1 and 6 give 1 + 6 / 10 = 1.6, formatted to one
     * decimal. The label gets the locale form ("1,6" in a comma locale) but item_value keeps a
     * dot, so Float.parseFloat in save and the Height upload can read it.
     */
    private void setValue (TextView lbl, u04_item item, int num_int, int num_dec ) {
        alert_on_pop = true;
        final float new_value = (float)num_int + ((float)num_dec / 10);
        final String s_new_value = String.format(Locale.getDefault(), "%.1f", new_value);
        lbl.setText(s_new_value);
        item.item_value = s_new_value.replace(",",".");
        // The rebind then shows item_value, the dot form, in the label.
        adapter.notifyDataSetChanged();
    }

    /**
     * Takes results from the pickers and the image picker. alert_on_pop is set before the result
     * check, so even a cancelled pick counts as a change. Each picker result writes ITEM_ID into
     * its row as text, for the label, and into the matching current_* field, for saving.
     */
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        alert_on_pop = true;

        if (resultCode == RESULT_OK) {
            u04_item item_stable, item_condition, item_color, item_breed, item_rug_type, item_sex_type;
            ImageButton foto;

            switch(requestCode) {
                case 203:
                    // Colour row, index 9 (type 109); request 203 matches the colour case in
                    // onItemClick.
                    item_color = items.get(9);
                    item_color.item_value = String.format(Locale.getDefault(),"%d", data.getIntExtra("ITEM_ID", 0));
                    adapter.notifyDataSetChanged();
                    current_color = data.getIntExtra("ITEM_ID", 0);
                    break;

                case 205:
                    // Rug type row, index 13 (type 113), request 205.
                    item_rug_type = items.get(13);
                    item_rug_type.item_value = String.format(Locale.getDefault(),"%d", data.getIntExtra("ITEM_ID", 0));
                    adapter.notifyDataSetChanged();
                    current_rug_type = data.getIntExtra("ITEM_ID", 0);
                    break;

                case 207:
                    item_sex_type = items.get(21);
                    item_sex_type.item_value = String.format(Locale.getDefault(),"%d", data.getIntExtra("ITEM_ID", 0));
                    adapter.notifyDataSetChanged();
                    current_sex = data.getIntExtra("ITEM_ID", 0);
                    break;

                case 204:
                    // Breed row, index 8 (type 108), request 204.
                    item_breed = items.get(8);
                    item_breed.item_value = String.format(Locale.getDefault(),"%d", data.getIntExtra("ITEM_ID", 0));
                    adapter.notifyDataSetChanged();
                    current_breed = data.getIntExtra("ITEM_ID", 0);
                    break;

                case 202:
                    // Condition row, index 10 (type 110), request 202.
                    item_condition = items.get(10);
                    item_condition.item_value = String.format(Locale.getDefault(),"%d", data.getIntExtra("ITEM_ID", 0));
                    adapter.notifyDataSetChanged();
                    current_condition = data.getIntExtra("ITEM_ID", 0);
                    break;

                case 10:
                    // The stable name is shown in row 1, while the server ID and local key are
                    // kept apart for the upload and for ZSTABLE.
                    item_stable = items.get(1);
                    item_stable.item_value = data.getStringExtra("STABLE_NAME");
                    adapter.notifyDataSetChanged();
                    current_stable_id = data.getIntExtra("STABLE_ID", 0);
                    current_stable_pk = data.getIntExtra("STABLE_PK", 0);
                    break;

                case u70_image_picker.REQUEST_CODE:
                    // A null result leaves the current photo and file as they were.
                    current_foto = u70_image_picker.getImageFromResult(this, requestCode, resultCode, data);
                    if (current_foto != null) {
                        // Found by the tag 100 set in getView; the button shows the picked image
                        // before it is scaled below.
                        foto = (ImageButton)a04_lst_horse_l.findViewWithTag(100);
                        foto.setImageBitmap(current_foto);

                        try {
                            file_picture = new File(this.getCacheDir(), String.format(Locale.getDefault(), "image_%d.jpg", Calendar.getInstance().getTimeInMillis()));
                            file_picture.createNewFile();
                            ByteArrayOutputStream bos = new ByteArrayOutputStream();
                            // Scaled to pic_width keeping the ratio, e.g. 1200x900 gives h = 400 *
                            // 900 / 1200 = 300; current_foto becomes the scaled bitmap, so ZIMAGE
                            // and the uploaded file both come from the 400-pixel version.
                            int h = (pic_width * current_foto.getHeight()) / current_foto.getWidth();
                            current_foto = Bitmap.createScaledBitmap(current_foto, pic_width, h, true);
                            current_foto.compress(Bitmap.CompressFormat.JPEG, 100, bos);
                            byte[] bitmapdata = bos.toByteArray();

                            FileOutputStream fos = new FileOutputStream(file_picture);
                            fos.write(bitmapdata);
                            fos.flush();
                            fos.close();

                        } catch (Exception e) {
                            e.printStackTrace();
                        }

                    }
                    break;
            }
        }
    }

    /**
     * Asks for confirmation before deleteHorse; here the confirming button is red and the cancel
     * button green, the reverse of the save question.
     */
    public void onDeleteHorseLClick (View v) {

        AlertDialog confirmdialog = new AlertDialog.Builder(this).setMessage(getResources().getString(R.string.lbl_cancella_item)).setPositiveButton(getResources().getString(R.string.lbl_cancella_si), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                deleteHorse();
            }
        }).setNegativeButton(getResources().getString(R.string.lbl_cancella_no), null).setIcon(android.R.drawable.ic_dialog_alert).show();

        Button si = confirmdialog.getButton(AlertDialog.BUTTON_POSITIVE);
        if (si != null) {
            si.setTextColor(Color.RED);
        }

        Button no = confirmdialog.getButton(AlertDialog.BUTTON_NEGATIVE);
        if (no != null) {
            no.setTextColor(ContextCompat.getColor(this, R.color.horsepalGreen));
        }
    }

    /**
     * Removes the horse, its purchase history and its beacon rows from db first, whatever the
     * server does later. The server is asked to delete only when the network test passed, a token
     * exists and the horse has a server ID; a failed or refused request, a missing token or a poor
     * network goes to horseDeleted, which records the ID in ZDELETED.
     */
    private void deleteHorse () {

        db.delete("ZHORSE", "Z_PK=" + horse_pk, null);
        db.delete("ZPURCHASEHISTORY", "ZHORSE=" + horse_pk, null);
        db.delete("ZBEACON", "ZHORSE=" + horse_pk, null);

        // Both loads run on db after the rows are gone and before any network work.
        u05_cursor_helper.load_horses(db);
        u05_cursor_helper.load_beacons(db);

        // An empty access_token skips the server.
        final String token = appSettings.getString("access_token", "");
        String id = "";

        try {
            id = horse.getString("ZSERVERID");
        } catch (JSONException e) {
            e.printStackTrace();
        }
        
        if (!isPoorNetwork) {

            if (token.length() > 0) { // DELETE ONLY IF ONLINE
                // An empty or "0" server ID means the horse was never uploaded, so there is
                // nothing to remove remotely and no deletion to queue.
                if (id.length() > 0 && !id.equals("0")) {

                    OkHttpClient client = new OkHttpClient();
                    @SuppressLint("InflateParams") View view = getLayoutInflater().inflate(R.layout.d99_msg_progress, null);
                    final TextView message = (TextView) view.findViewById(R.id.d99_lbl_message);
                    message.setText(getResources().getString(R.string.deleting));

                    RequestBody formBody = new FormBody.Builder().add("ID", id).build();

                    // post() replaces the method and empty body set just before, so the request is
                    // a POST of formBody with the bearer token.
                    Request request = new Request.Builder()
                            .url("https://api.example/apiv2/RemoveHorse.php")
                            .addHeader("Authorization", "bearer " + token)
                            .method("POST", okhttp3.RequestBody.create(null, new byte[0]))
                            .post(formBody)
                            .build();

                    AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(this);
                    dialogBuilder.setView(view);
                    // Progress dialog shown while the request runs; each callback cancels it
                    // first.
                    final AlertDialog dialog = dialogBuilder.show();


                    client.newCall(request).enqueue(new okhttp3.Callback() {
                        @Override
                        public void onFailure(Call call, IOException e) {
                            dialog.cancel();
                            runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    horseDeleted();
                                }
                            });
                        }

                        @Override
                        public void onResponse(Call call, Response response) throws IOException {
                            dialog.cancel();
                            // Reads the body in full; string() also closes it.
                            response.body().string();

                            // Only a 200 counts as deleted on the server; a non-2xx answer or any
                            // other 2xx falls back to horseDeleted.
                            if (!response.isSuccessful()) {
                                runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        horseDeleted();
                                    }
                                });
                            } else if (response.code() == 200) {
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
                    });



                } else {
                    finishAfterDelete();
                }
            } else {
                horseDeleted();
            }
        } else {
            horseDeleted();
        }
    }

    /**
     * Records the deletion in ZDELETED with the server ID, ZTYPE 1 and the time in milliseconds. A
     * server ID of 0, which save gives a horse the server has not yet assigned one, or an ID that
     * cannot be read, records nothing. Either way it ends through finishAfterDelete.
     */
    private void horseDeleted () {
        int id = 0;

        try {
            id = horse.getInt("ZSERVERID");
        } catch (JSONException e) {
            e.printStackTrace();
        }

        if (id > 0) {
            ContentValues values_del = new ContentValues();
            values_del.clear();
            values_del.put("ZSERVERID", id);
            values_del.put("ZTYPE", 1);
            values_del.put("ZDATE", Calendar.getInstance().getTime().getTime());
            db.insertOrThrow("ZDELETED", null, values_del);
        }

        finishAfterDelete();
    }

    /**
     * Returns RESULT_OK with HORSE_DELETED set on the intent that started this activity, to the
     * parent activity when one exists, then finishes.
     */
    private  void finishAfterDelete () {
        Intent intent = getIntent();
        intent.putExtra("HORSE_DELETED", true);
        if (getParent() == null) setResult(RESULT_OK, intent);
        else getParent().setResult(RESULT_OK, intent);
        finish();
    }


    /**
     * Focus is moved before any read, because text fields copy their text into items only on
     * losing focus; without this, the field being typed in would be saved with its old value. It
     * then validates, writes the local row, and uploads when the network and token allow.
     */
    public void onSaveHorseLClick (View v) {
        // Giving focus to this view blurs the field being edited, after the keyboard is hidden.
        View focus_view = findViewById(R.id.fucused);
        if(focus_view != null) {
            InputMethodManager imm = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(focus_view.getWindowToken(), 0);
            focus_view.setFocusableInTouchMode(true);
            focus_view.requestFocus();
        }

        // Focus then goes to the stable label, or to the breed label if that row is not on screen;
        // findViewWithTag finds only rows currently shown.
        TextView txt = (TextView)a04_lst_horse_l.findViewWithTag(101);
        if (txt != null) {
            txt.setFocusableInTouchMode(true);
            txt.requestFocus();
        } else {
            txt = (TextView)a04_lst_horse_l.findViewWithTag(108);
            if (txt != null) {
                txt.setFocusableInTouchMode(true);
                txt.requestFocus();
            }
        }

        final String is_saveable = isSaveable();
        if (is_saveable.equals("OK")) {
            int yob = 0;
            float height = 0;

            try {
                // An empty or non-numeric year gives 0, e.g. "" or "19x".
                yob = Integer.parseInt(items.get(6).item_value);
            } catch (NumberFormatException e) {
                e.printStackTrace();
            }

            try {
                // Height is stored with a dot, e.g. "1.6" gives 1.6f; an empty value gives 0.
                height = Float.parseFloat(items.get(7).item_value);
            } catch (NumberFormatException e) {
                e.printStackTrace();
            }

            final ContentValues values = new ContentValues();
            values.clear();
            values.put("ZCOLOUR", current_color);
            values.put("ZCONDITION", current_condition);
            values.put("ZRUGTYPE", current_rug_type);

            // Switch values become booleans: "1" is true, anything else false.
            values.put("ZISCLIPPED", items.get(11).item_value.equals("1"));
            values.put("ZISPONY", items.get(12).item_value.equals("1"));

            values.put("ZYOB", yob);
            values.put("ZBREED", current_breed);
            values.put("ZSTABLE", current_stable_pk);
            values.put("ZHEIGHT", height);

            values.put("ZNAME", items.get(2).item_value);
            values.put("ZPASSPORTNUMBER", items.get(4).item_value);
            values.put("ZPETNAME", items.get(3).item_value);
            values.put("ZRFID", items.get(5).item_value);

            values.put("ZBREEDDAD", items.get(14).item_value);
            values.put("ZBREEDMOM", items.get(15).item_value);
            values.put("ZBREEDGRANPADAD", items.get(16).item_value);
            values.put("ZBREEDGRANMADAD", items.get(17).item_value);
            values.put("ZBREEDGRANPAMOM", items.get(18).item_value);
            values.put("ZBREEDGRANMAMOM", items.get(19).item_value);

            // Last-update time in milliseconds since the epoch.
            values.put("ZLASTUPDATE", Calendar.getInstance().getTime().getTime());
            System.out.println(Calendar.getInstance().getTime().getTime());

            // Without a photo, the placeholder bitmap's bytes are saved, so ZIMAGE is set in both
            // cases.
            if (current_foto != null) {
                byte[] foto = u70_utility.getBytes(current_foto);
                values.put("ZIMAGE", foto);
            } else {
                Bitmap bitmap = BitmapFactory.decodeResource(getResources(), R.drawable.horse_web);
                byte[] foto = u70_utility.getBytes(bitmap);
                values.put("ZIMAGE", foto);
            }

            // ZSERVERID 0 marks a horse the server has not yet assigned an ID; delete and
            // horseDeleted treat 0 as no server copy. The insert's row ID becomes horse_pk, and an
            // empty purchase-history row is added for it.
            if (is_new) {
                values.put("ZSERVERID",0);
                values.put("ZROLE",0);
                horse_pk = (int)db.insertOrThrow("ZHORSE", null, values);

                ContentValues values_ph = new ContentValues();
                values_ph.clear();
                values_ph.put("ZHORSE", horse_pk);
                values_ph.put("ZAMOUNTPAID", 0);
                values_ph.put("ZPRICEPAID", 0);
                values_ph.put("ZDATEOFPURCHASE", 0);
                values_ph.put("ZDATESOLD", 0);
                values_ph.put("ZPURCHASEDFROM", "");
                values_ph.put("ZNAMEOFBUYER", "");

                db.insertOrThrow("ZPURCHASEHISTORY", null, values_ph);

            } else {
                // Keeps the horse's ZROLE, which is not on the form, then updates the row by its
                // key.
                try {
                    values.put("ZROLE", horse.getInt("ZROLE"));
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                db.updateWithOnConflict("ZHORSE", values, "Z_PK = " + horse_pk, null, SQLiteDatabase.CONFLICT_FAIL);
            }
            u05_cursor_helper.load_horses(db);

            final String token = appSettings.getString("access_token", "");

            // With a poor or unknown network, or no token, the save stays local and the activity
            // finishes; a new horse then keeps ZSERVERID 0.
            if (!isPoorNetwork) {
                if (token.length() > 0) {
                    File fToUpload = null;

                    // The upload needs a file: the cached photo if there is one, else the
                    // placeholder written as JPEG to a new cache file.
                    if (file_picture != null) {
                        fToUpload = file_picture;

                    } else {
                        try {
                            fToUpload = new File(this.getCacheDir(), String.format(Locale.getDefault(), "image_%d.jpg", Calendar.getInstance().getTimeInMillis()));
                            fToUpload.createNewFile();
                            ByteArrayOutputStream bos = new ByteArrayOutputStream();
                            Bitmap bitmap = BitmapFactory.decodeResource(getResources(), R.drawable.horse_web);
                            bitmap.compress(Bitmap.CompressFormat.JPEG, 100, bos);
                            byte[] bitmapdata = bos.toByteArray();

                            FileOutputStream fos = new FileOutputStream(fToUpload);
                            fos.write(bitmapdata);
                            fos.flush();
                            fos.close();

                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }

                    OkHttpClient client = new OkHttpClient();
                    @SuppressLint("InflateParams") View view = getLayoutInflater().inflate(R.layout.d99_msg_progress, null);
                    final TextView message = (TextView) view.findViewById(R.id.d99_lbl_message);
                    // LastUpdate is sent as local time in yyyy-MM-dd HH:mm:ss form.
                    DateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault());
                    String lastUpdate = dateFormat.format(Calendar.getInstance().getTime());

                   Request request;

                    if (is_new) {
                        message.setText(getResources().getString(R.string.saving));
                        // Height is sent with a dot and YOB as typed, each as "0" when empty, e.g.
                        // "1,6" goes as "1.6"; picker fields go as their current_* numbers.
                        RequestBody requestBody = new MultipartBody.Builder()
                                .setType(MultipartBody.FORM)
                                .addFormDataPart("Name", items.get(2).item_value)
                                .addFormDataPart("BeaconName", "")
                                .addFormDataPart("RFID", items.get(5).item_value)

                                .addFormDataPart("Height", items.get(7).item_value.replace(",",".").length() > 0 ? items.get(7).item_value.replace(",", ".") : "0")
                                .addFormDataPart("YOB", items.get(6).item_value.length() > 0 ? items.get(6).item_value : "0")
                                .addFormDataPart("DateOfBirth", "null")

                                .addFormDataPart("PassportNumber", items.get(4).item_value)
                                .addFormDataPart("Condition", String.format(Locale.getDefault(), "%d", current_condition))
                                .addFormDataPart("RugType", String.format(Locale.getDefault(), "%d", current_rug_type))
                                .addFormDataPart("Clipped", items.get(11).item_value)

                                .addFormDataPart("StableID", String.format(Locale.getDefault(), "%d",current_stable_id))
                                .addFormDataPart("Breed", String.format(Locale.getDefault(), "%d", current_breed))
                                .addFormDataPart("PetName", items.get(3).item_value)

                                .addFormDataPart("BreedDad", items.get(14).item_value)
                                .addFormDataPart("BreedGranPaDad", items.get(16).item_value)
                                .addFormDataPart("BreedGranMaDad", items.get(17).item_value)
                                .addFormDataPart("BreedMom", items.get(15).item_value)
                                .addFormDataPart("BreedGranPaMom", items.get(18).item_value)
                                .addFormDataPart("BreedGranMaMom", items.get(19).item_value)

                                .addFormDataPart("Color", String.format(Locale.getDefault(), "%d", current_color))
                                .addFormDataPart("DateOfDeath", "null")
                                .addFormDataPart("LastUpdate", lastUpdate)
                                .addFormDataPart("userfile", fToUpload.getName(),
                                        RequestBody.create(MediaType.parse("image/jpeg"), fToUpload))
                                .build();

                        // As in deleteHorse, post() overrides the empty body set by method().
                        request = new Request.Builder()
                                .url("https://api.example/apiv2/AddHorse.php")
                                .addHeader("Authorization", "bearer " + token)
                                .method("POST", okhttp3.RequestBody.create(null, new byte[0]))
                                .post(requestBody)
                                .build();
                    } else {
                        message.setText(getResources().getString(R.string.updating));
                        // The update names the horse by its server ID; it stays empty if ZSERVERID
                        // cannot be read.
                        String id = "";

                        try {
                            id = horse.getString("ZSERVERID");
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }

                        RequestBody requestBody = new MultipartBody.Builder()
                                .setType(MultipartBody.FORM)
                                .addFormDataPart("ID", id)
                                .addFormDataPart("Name", items.get(2).item_value)
                                .addFormDataPart("BeaconName", "")
                                .addFormDataPart("RFID", items.get(5).item_value)

                                .addFormDataPart("Height", items.get(7).item_value.replace(",",".").length() > 0 ? items.get(7).item_value.replace(",",".") : "0")
                                .addFormDataPart("YOB", items.get(6).item_value.length() > 0 ? items.get(6).item_value : "0")
                                .addFormDataPart("DateOfBirth", "null")

                                .addFormDataPart("PassportNumber", items.get(4).item_value)
                                .addFormDataPart("Condition", String.format(Locale.getDefault(), "%d", current_condition))
                                .addFormDataPart("RugType", String.format(Locale.getDefault(), "%d", current_rug_type))
                                .addFormDataPart("Clipped", items.get(11).item_value)

                                .addFormDataPart("StableID", String.format(Locale.getDefault(), "%d",current_stable_id))
                                .addFormDataPart("Breed", String.format(Locale.getDefault(), "%d", current_breed))
                                .addFormDataPart("PetName", items.get(3).item_value)

                                .addFormDataPart("BreedDad", items.get(14).item_value)
                                .addFormDataPart("BreedGranPaDad", items.get(16).item_value)
                                .addFormDataPart("BreedGranMaDad", items.get(17).item_value)
                                .addFormDataPart("BreedMom", items.get(15).item_value)
                                .addFormDataPart("BreedGranPaMom", items.get(18).item_value)
                                .addFormDataPart("BreedGranMaMom", items.get(19).item_value)

                                .addFormDataPart("Color", String.format(Locale.getDefault(), "%d", current_color))
                                .addFormDataPart("DateOfDeath", "null")
                                .addFormDataPart("LastUpdate", lastUpdate)
                                .addFormDataPart("userfile", fToUpload.getName(),
                                        RequestBody.create(MediaType.parse("image/jpeg"), fToUpload))
                                .build();

                        request = new Request.Builder()
                                .url("https://api.example/apiv2/UpdateHorse.php")
                                .addHeader("Authorization", "bearer " + token)
                                .method("POST", okhttp3.RequestBody.create(null, new byte[0]))
                                .post(requestBody)
                                .build();
                    }


                    AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(this);
                    dialogBuilder.setView(view);
                    final AlertDialog dialog = dialogBuilder.show();


                    // Callbacks run off the main thread, so database work and dialogs go through
                    // runOnUiThread. On any failure a new horse's local rows are removed again, so
                    // a failed upload leaves no local copy of it, while an edit keeps its local
                    // update; the dialog comes from u70_utility.showErrorDialogAndFinish.
                    client.newCall(request).enqueue(new okhttp3.Callback() {
                        @Override
                        public void onFailure(Call call, IOException e) {
                            dialog.cancel();
                            runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    if (is_new) {
                                        db.delete("ZHORSE", "Z_PK=" + horse_pk, null);
                                        db.delete("ZPURCHASEHISTORY", "ZHORSE=" + horse_pk, null);
                                        u05_cursor_helper.load_horses(db);
                                    }
                                    u70_utility.showErrorDialogAndFinish(a04_horse_l.this, getResources().getString(R.string.ERR_HORSE_NOT_SAVED)).show();
                                }
                            });
                        }

                        @Override
                        public void onResponse(Call call, Response response) throws IOException {
                            dialog.cancel();
                            // The body is read here, off the main thread, for the 201 branch.
                            final String result = response.body().string();
                            System.out.println("RESULT " + result);

                            // A non-2xx answer is handled as a failure.
                            if (!response.isSuccessful()) {
                                runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        if (is_new) {
                                            db.delete("ZHORSE", "Z_PK=" + horse_pk, null);
                                            db.delete("ZPURCHASEHISTORY", "ZHORSE=" + horse_pk, null);
                                            u05_cursor_helper.load_horses(db);
                                        }
                                        System.out.println("PICKA ERR");
                                        u70_utility.showErrorDialogAndFinish(a04_horse_l.this, getResources().getString(R.string.ERR_HORSE_NOT_SAVED)).show();
                                    }
                                });
                            } else if (response.code() == 201) {
                                try {
                                    final JSONObject json = new JSONObject(result);
                                    if (is_new) {
                                        runOnUiThread(new Runnable() {
                                            @Override
                                            public void run() {
                                                try {
                                                    // values still holds every saved column, so updating
                                                    // with it plus ZSERVERID rewrites the row with the
                                                    // server's ID.
                                                    values.put("ZSERVERID", json.getInt("ID"));
                                                    db.updateWithOnConflict("ZHORSE", values, "Z_PK = " + horse_pk, null, SQLiteDatabase.CONFLICT_FAIL);
                                                    u05_cursor_helper.load_horses(db);
                                                } catch (JSONException e) {
                                                    e.printStackTrace();
                                                } finally {
                                                    // finish sits in finally so the screen closes even
                                                    // when ID is missing.
                                                    finish();
                                                }
                                            }
                                        });
                                    }
                                } catch (JSONException e) {
                                    e.printStackTrace();
                                }
                            } else if (response.code() == 200) {
                                runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        finish();
                                    }
                                });
                            } else {
                                runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        if (is_new) {
                                            db.delete("ZHORSE", "Z_PK=" + horse_pk, null);
                                            db.delete("ZPURCHASEHISTORY", "ZHORSE=" + horse_pk, null);
                                            u05_cursor_helper.load_horses(db);
                                        }
                                        u70_utility.showErrorDialogAndFinish(a04_horse_l.this, getResources().getString(R.string.ERR_HORSE_NOT_SAVED)).show();
                                    }
                                });
                            }
                        }
                    });
                } else {
                    finish();
                }
            } else {
                finish();
            }

        } else {
            // isSaveable's message is shown and nothing is saved.
            u70_utility.showErrorDialog(this, is_saveable).show();
        }
    }

    /**
     * Returns the literal "OK" when saving may go ahead, otherwise the error message to show. A
     * stable PK of 0 means no stable is chosen; the regular name and the pet name are both
     * required, and a new horse may not take the name of a horse already kept (as in a04_horse).
     */
    private String isSaveable () {
        if (current_stable_pk == 0) {
            return getResources().getString(R.string.ERR_SELECT_STABLE);
        } else {
            u04_item item_name = items.get(2);
            u04_item item_pet_name = items.get(3);
            if (item_name.item_value.length() == 0 || item_pet_name.item_value.length() == 0 ) {
                return getResources().getString(R.string.ERR_MANDATORY_FILEDS_HORSE);
            }
            // Only new horses are checked for a taken name, so an existing horse can be renamed to
            // one.
            if (is_new && u70_utility.getHorseFromName(item_name.item_value) != null) {
                return getResources().getString(R.string.ERR_HORSE_NOT_UNIQUE);
            }
            return "OK";
        }
    }


    /**
     * Calls u70_image_picker.setMinQuality with pic_width and 300, then starts the pick; the
     * result arrives in onActivityResult under u70_image_picker.REQUEST_CODE.
     */
    public void onSelectImageClick (View v) {
        u70_image_picker.setMinQuality(pic_width, 300);
        u70_image_picker.pickImage(this, getResources().getString(R.string.a04_horse_document_select_image));
    }

    /**
     * Returns the MediaStore DATA column of the first row found for the URI; managedQuery gives a
     * cursor whose lifecycle the activity handles.
     */
    public String getPath(Uri uri) {
        String[] projection = {MediaStore.Images.Media.DATA};
        Cursor cursor = managedQuery(uri, projection, null, null , null);
        int column_index = cursor.getColumnIndexOrThrow(MediaStore.Images.Media.DATA);
        cursor.moveToFirst();
        return cursor.getString(column_index);
    }


    /**
     * Replaces the action bar title with the app_bar layout centred in the bar, enables the Up
     * button, and paints a left-to-right two-colour gradient behind it. mTitle is set here and
     * must exist before onCreate writes the title.
     */
    @SuppressLint("InflateParams")
    public void setToolbarAndTitle () {
        ActionBar abar = getSupportActionBar();
        View viewActionBar = getLayoutInflater().inflate(R.layout.app_bar, null);
        ActionBar.LayoutParams params = new ActionBar.LayoutParams(ActionBar.LayoutParams.WRAP_CONTENT, ActionBar.LayoutParams.MATCH_PARENT, Gravity.CENTER);
        abar.setCustomView(viewActionBar, params);
        abar.setDisplayShowCustomEnabled(true);
        abar.setDisplayShowTitleEnabled(false);
        abar.setDisplayHomeAsUpEnabled(true);
        abar.setDisplayShowHomeEnabled(true);
        abar.setHomeButtonEnabled(true);


        mTitle = (TextView) viewActionBar.findViewById(R.id.actionbar_textview);
        GradientDrawable gradient = new GradientDrawable();
        gradient.setColors(new int[]{Color.parseColor("#157ae2"), Color.parseColor("#89cc5e")});
        gradient.setOrientation(GradientDrawable.Orientation.LEFT_RIGHT);
        abar.setBackgroundDrawable(gradient);
    }


    /**
     * Wraps the base context with CalligraphyContextWrapper so Calligraphy can apply its fonts to
     * views inflated by this activity.
     */
    @Override
    protected void attachBaseContext(Context newBase) {
        super.attachBaseContext(CalligraphyContextWrapper.wrap(newBase));
    }

}
