/*
 * Sets a daily radio alarm: the user picks a time, picks a station from a list fetched for the
 * stored country, then switches the alarm on or off. Switching on stores the flag and time in
 * preferences and registers a repeating AlarmManager broadcast to MyBroadcastReceiver carrying the
 * chosen list position. Switching off clears them and cancels that broadcast by its matching
 * request code. A Volley reply fills both the dialog's name list and the shared
 * Constant.item_radio in the same order.
 */
package com.mitabex.radiotuner.activities.ui;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.Dialog;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.app.TimePickerDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ListView;
import android.widget.Toast;

import androidx.fragment.app.Fragment;

import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.toolbox.JsonArrayRequest;
import com.mitabex.radiotuner.MyApplication;
import com.mitabex.radiotuner.Preference;
import com.mitabex.radiotuner.R;
import com.mitabex.radiotuner.models.ItemRadio;
import com.mitabex.radiotuner.services.MyBroadcastReceiver;
import com.mitabex.radiotuner.utils.Constant;

import java.util.ArrayList;
import java.util.Calendar;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class AlarmFragment extends Fragment {

    View timer_v, alarm_v;
    Button ed_time, btn_on, btn_off, ed_station;
    final Preference prefs = new Preference();
    /**
     * Position of the station tapped in the dialog, sent with the alarm; it stays 0 until one is
     * tapped.
     */
    int itemPosition;

    ArrayList<ItemRadio> radioArrayList;
    ArrayList<String> arrayList;
    ProgressDialog progressDialog;
    ListView listView;

    Dialog dialog;
    /**
     * Hour (0 to 23) and minute from the time picker; both are 0 until a time is picked, which
     * gives 00:00.
     */
    int selected_hours, selected_minute;

    /**
     * Any failure, such as a context that is not an Activity or a missing window, is caught and
     * only printed.
     */
    public static void hideKeyboard(Context context) {
        try {
            ((Activity) context).getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
            // hideSoftInputFromWindow needs the focused view's window token, so the call is made
            // only when a view has focus and a token.
            if (((Activity) context).getCurrentFocus() != null && ((Activity) context).getCurrentFocus().getWindowToken() != null) {
                ((InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE)).hideSoftInputFromWindow(((Activity) context).getCurrentFocus().getWindowToken(), 0);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View root = inflater.inflate(R.layout.fragment_alarm, container, false);

        AlarmFragment.hideKeyboard(getActivity());

        ed_time = root.findViewById(R.id.alarm_ed_time);
        btn_on = root.findViewById(R.id.alarm_on);

        arrayList = new ArrayList<>();
        radioArrayList = new ArrayList<>();

        alarm_v = root.findViewById(R.id.alarm_view);
        timer_v = root.findViewById(R.id.timer_view);

        btn_off = root.findViewById(R.id.alarm_off);
        ed_station = root.findViewById(R.id.alarm_ed_station);

        // The stored alarm flag picks which button and underline get the yellow highlight when the
        // page opens.
        if (!prefs.isBooleanPreference("alarm")) {
            btn_on.setTextColor(Color.parseColor("#FFEB3B"));
            btn_off.setTextColor(Color.parseColor("#FFFFFF"));

            alarm_v.setBackgroundColor(Color.parseColor("#FFEB3B"));
            timer_v.setBackgroundColor(Color.parseColor("#FFFFFF"));
        } else {
            btn_off.setTextColor(Color.parseColor("#FFEB3B"));
            btn_on.setTextColor(Color.parseColor("#FFFFFF"));

            timer_v.setBackgroundColor(Color.parseColor("#FFEB3B"));
            alarm_v.setBackgroundColor(Color.parseColor("#FFFFFF"));
        }

        btn_on.setOnClickListener(v -> {
            prefs.setBooleanpreference("alarm", true);
            // The button's text is stored as the picker wrote it, such as 7:5 for 07:05.
            prefs.setStringpreference("time", ed_time.getText().toString());

            btn_on.setTextColor(Color.parseColor("#FFEB3B"));
            btn_off.setTextColor(Color.parseColor("#FFFFFF"));

            alarm_v.setBackgroundColor(Color.parseColor("#FFEB3B"));
            timer_v.setBackgroundColor(Color.parseColor("#FFFFFF"));

            try {
                Intent i = new Intent(getContext(), MyBroadcastReceiver.class);
                i.putExtra("itemPosition", itemPosition);
                // The off button builds the same receiver intent with this request code, so it can
                // match this PendingIntent and cancel it.
                // FLAG_UPDATE_CURRENT puts this station's extra into a PendingIntent that is
                // still armed.
                PendingIntent pendingIntent = PendingIntent.getBroadcast(getActivity(), 234324243, i, PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);
                AlarmManager alarmManager = (AlarmManager) getActivity().getSystemService(Context.ALARM_SERVICE);
                Calendar calendar = Calendar.getInstance();
                calendar.setTimeInMillis(System.currentTimeMillis());
                // Today at the chosen hour and minute with seconds zeroed, or tomorrow if that
                // time has passed. For example, 7 and 30 give 07:30:00.
                calendar.set(Calendar.HOUR_OF_DAY, selected_hours);
                calendar.set(Calendar.MINUTE, selected_minute);
                calendar.set(Calendar.SECOND, 0);
                if (calendar.getTimeInMillis() <= System.currentTimeMillis()) {
                    calendar.add(Calendar.DAY_OF_MONTH, 1);
                }
                // A wall-clock time that wakes the device, repeated every 24 hours.
                alarmManager.setRepeating(AlarmManager.RTC_WAKEUP, calendar.getTimeInMillis(), AlarmManager.INTERVAL_DAY, pendingIntent);

                // The toast prints the raw numbers, so 7 and 5 read as 7:5.
                Toast.makeText(getActivity(), getString(R.string.alarm_set_in) + selected_hours + ":" + selected_minute, Toast.LENGTH_LONG).show();


            } catch (Exception e) {
                e.printStackTrace();
            }
        });


        btn_off.setOnClickListener(v -> {

            try {

                prefs.setBooleanpreference("alarm", false);
                // The flag and time are cleared before the cancel, so they read as off even if the
                // cancel below throws.
                prefs.setStringpreference("time", "");
                btn_off.setTextColor(Color.parseColor("#FFEB3B"));
                btn_on.setTextColor(Color.parseColor("#FFFFFF"));

                timer_v.setBackgroundColor(Color.parseColor("#FFEB3B"));
                alarm_v.setBackgroundColor(Color.parseColor("#FFFFFF"));

                Intent alarmIntent = new Intent(getActivity(), MyBroadcastReceiver.class);
                // No extra is added, because PendingIntent matching ignores extras, so this intent
                // with the same receiver and request code finds the one armed by the on button.
                PendingIntent pendingintent = PendingIntent.getBroadcast(getActivity(), 234324243, alarmIntent, PendingIntent.FLAG_IMMUTABLE);
                AlarmManager alarmManager = (AlarmManager) getActivity().getSystemService(Context.ALARM_SERVICE);
                // Both the PendingIntent and the AlarmManager entry are dropped, so the daily
                // repeat stops.
                pendingintent.cancel();
                alarmManager.cancel(pendingintent);
            } catch (Exception e) {
                e.printStackTrace();
            }
        });

        ed_station.setOnClickListener(v -> {
            try {

                // The request is sent before the dialog below exists. Volley delivers its reply
                // later on the main thread, by which time listView and dialog are set.
                RadioTask(prefs.getStringpreference("country", "Canada"));

                // A new dialog is built on each tap, and it is only shown once the station reply
                // arrives.
                dialog = new Dialog(getActivity());
                dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
                dialog.setContentView(R.layout.layout_list_station);
                listView = dialog.findViewById(R.id.list);
                listView.setOnItemClickListener((adapterView, view, position, l) -> {
                    // The position is in the list of names, which was filled in the same order as
                    // Constant.item_radio.
                    itemPosition = position;
                    String selecteditem = (String) listView.getItemAtPosition(position);
                    ed_station.setText(selecteditem);
                    dialog.cancel();
                });
            } catch (Exception e) {
                e.printStackTrace();

            }
        });

        // The time button takes no key input and shows no cursor, so the time is set only through
        // the picker below.
        ed_time.setOnKeyListener(null);
        ed_time.setCursorVisible(false);

        ed_time.setOnClickListener(v -> {

            //Calender Object
            Calendar calendar = Calendar.getInstance();
            int hours = calendar.get(Calendar.HOUR_OF_DAY);
            int min = calendar.get(Calendar.MINUTE);
            //Time picker
            TimePickerDialog timePickerDialog = new TimePickerDialog(getActivity(), (view, hourOfDay, minute) -> {
                ed_time.setText(hourOfDay + ":" + minute);
                selected_hours = hourOfDay;
                selected_minute = minute;
            }, hours, min, true);
            timePickerDialog.setTitle(getString(R.string.select_time));
            timePickerDialog.show();
        });

        return root;
    }

    /**
     * Fetches the stations of a country and fills the dialog's list. The loading dialog is shown
     * after the request is queued and cannot be cancelled, so it stays until the reply or error
     * listener dismisses it.
     */
    private void RadioTask(String country) {

        Response.Listener<JSONArray> listener_radio = response -> {
            // The lists of an earlier tap are dropped, so each response is listed once.
            radioArrayList.clear();
            arrayList.clear();
            for (int i = 0; i < response.length(); i++) {
                try {
                    // A missing key makes getString throw, which skips this station before it
                    // reaches either list, so both lists stay in step.
                    JSONObject jsonObject = response.getJSONObject(i);

                    ItemRadio itemRadio = new ItemRadio();
                    // The id is the index in the reply, which can differ from the list position
                    // when an earlier entry was skipped.
                    itemRadio.setId(String.valueOf(i));
                    itemRadio.setRadio_id(jsonObject.getString("stationuuid"));
                    itemRadio.setRadio_name(jsonObject.getString("name"));
                    itemRadio.setRadio_image(jsonObject.getString("favicon"));
                    itemRadio.setRadio_url(jsonObject.getString("url"));

                    // The shared station list is only updated for a known country
                    if (country != null) {
                        radioArrayList.add(itemRadio);
                        // The shared list is replaced by the stations parsed so far, and after the
                        // loop it holds all of them.
                        Constant.item_radio.clear();
                        Constant.item_radio.addAll(radioArrayList);
                    }

                    arrayList.add(itemRadio.getRadio_name());
                    // The adapter is rebuilt and the dialog shown for each station, so the dialog
                    // lists every name parsed so far.
                    ArrayAdapter stationadapter = new ArrayAdapter<>(getActivity(), R.layout.layout_listview, R.id.list_content, arrayList);
                    listView.setAdapter(stationadapter);
                    dialog.show();
                    progressDialog.dismiss();

                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
            // Also dismissed when no station could be listed.
            progressDialog.dismiss();
        };

        // A failed request only closes the loading dialog, and the station dialog is never shown.
        Response.ErrorListener error_radio = error -> {
            if (progressDialog != null) {
                progressDialog.dismiss();
            }
        };

        JsonArrayRequest StationRequest;

        // A null country falls back to Canada. Spaces in the name are encoded as %20.
        if (country != null) {
            String url = Constant.getApiUrl() + "/json/stations/bycountry/";
            url = (url + country).replaceAll(" ", "%20");
            StationRequest = new JsonArrayRequest(url, listener_radio, error_radio);
        } else {
            String url = Constant.getApiUrl() + "/json/stations/bycountry/";
            url = url + "Canada";
            StationRequest = new JsonArrayRequest(url, listener_radio, error_radio);
        }

        // A failure while queueing or showing the loading dialog is printed, and no list appears.
        try {
            RequestQueue requestQueue = MyApplication.getInstance().getRequestQueue();
            requestQueue.add(StationRequest);
            progressDialog = new ProgressDialog(getActivity(), R.style.MyTheme);
            progressDialog.setMessage("Load Stations");
            progressDialog.setCancelable(false);
            progressDialog.setProgressStyle(android.R.style.Widget_ProgressBar_Small);
            progressDialog.show();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

}
