/*
 * Shows stored user addresses as markers on a Google map, colours each marker by the age of that
 * user's latest report, and lets the user open the user's sheet, start an order or move an address
 * to a new position. onCreateView builds the layout and three info-window buttons, registers a
 * broadcast receiver, then calls manage_showing_map, which starts load_map; the async map callback
 * wires the listeners and runs set_markers and set_location. Each marker's tag is a Bundle of user
 * and address fields, and the click handlers clone it before use. Moving an address toggles
 * edit_mode: setMarkerNewLocation hides the real markers behind a temporary one, and
 * newMarkerLocationDone restores them, so the two calls work as a pair.
 */
package com.raltedor.fragments;

import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.location.LocationListener;
import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.raltedor.R;
import com.raltedor.components.FragmentsSupervisor;
import com.raltedor.components.asynctask.UsersAsyncTask;
import com.raltedor.components.display.list.UsrListDisplay;
import com.raltedor.components.receiver.NetworkReceiver;
import com.raltedor.includes.Const;
import com.raltedor.includes.other.LocationDb;
import com.raltedor.includes.reports.ReportsDb;
import com.raltedor.includes.tools.FdvContentValues;
import com.raltedor.includes.tools.Strings;
import com.raltedor.includes.tools.Tools;
import com.raltedor.includes.tools.ToolsRes;
import com.raltedor.includes.users.UsersAddressDb;
import com.raltedor.views.FdvEditTextSearchView;
import com.raltedor.views.MapWrapperLayout;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapView;
import com.google.android.gms.maps.MapsInitializer;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;

import java.io.IOException;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * Implements LocationListener, but only onLocationChanged acts; the provider and status callbacks
 * are left empty.
 */
public class UsersTourFragment extends ParentFragment implements LocationListener {

  MapView map;
  GoogleMap gMap;
  RelativeLayout _loader;
  MapWrapperLayout mapWrapperLayout;
  LayoutInflater inflater;
  LinearLayout btn_wrap;
  LinearLayout legend;

  /**
   * Position of the address when edit mode began; cancel pans the camera back to it.
   */
  LatLng oldPos;
  /**
   * Candidate position during edit mode, moved by map clicks and search results and saved on
   * submit.
   */
  LatLng newPos;
  Marker temp_marker;
  FdvEditTextSearchView input_search;

  List<FdvContentValues> locations;

  /**
   * While true, map clicks move the temporary marker and manage_showing_map does not reload the
   * map.
   */
  Boolean edit_mode = false;

  TextView internet_notice;

  TextView location_notice;

  NetworkReceiver receiver;

  LinearLayout btn1;
  LinearLayout btn2;
  LinearLayout btn3;

  /**
   * Markers keyed by adr_id, so edit mode can find, hide and move the marker of one address; a
   * later put for the same adr_id replaces the earlier entry.
   */
  HashMap<Integer, Marker> markers_list = new HashMap<Integer, Marker>();

  /**
   * Each listener is pointed at the tapped marker by MyInfoWindowAdapter.getInfoWindow before its
   * onClickConfirmed can read that marker's tag.
   */
  OnInfoWindowElemTouchListener btn1touchListener;
  OnInfoWindowElemTouchListener btn2touchListener;
  OnInfoWindowElemTouchListener btn3touchListener;

  public UsersTourFragment() {
    breadcrumb = ToolsRes.getString(R.string.map);
    menu_select.add("4");
  }

  @Override
  public View onCreateView(final LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
    activity.refreshBreadcrumb();
    this.inflater = inflater;

    mapWrapperLayout = (MapWrapperLayout) this.inflater.inflate(R.layout.fragment_tour_management, container, false);

    internet_notice = (TextView) mapWrapperLayout.findViewById(R.id.internet_notice);
    internet_notice.setPadding(10, 10, 10, 10);

    location_notice = (TextView) mapWrapperLayout.findViewById(R.id.location_notice);
    location_notice.setPadding(10, 10, 10, 10);

    _loader = (RelativeLayout) mapWrapperLayout.findViewById(R.id.loader);

    legend = (LinearLayout) mapWrapperLayout.findViewById(R.id.legend);

    // One 90dp-wide, full-height params object with a 10px right margin, shared by all three
    // buttons.
    LinearLayout.LayoutParams btnLayout = new LinearLayout.LayoutParams(Tools.dip(90), LinearLayout.LayoutParams.MATCH_PARENT);
    btnLayout.setMargins(0, 0, 10, 0);

    btn1 = (LinearLayout) this.inflater.inflate(R.layout.drawable_btn, null);
    ((TextView) btn1.findViewById(R.id.title)).setText(ToolsRes.getString(R.string.user_sheet));
    btn1.findViewById(R.id.drawable).setBackgroundResource(R.drawable.menu_client);
    btn1.setLayoutParams(btnLayout);

    btn1touchListener = new OnInfoWindowElemTouchListener(btn1, R.drawable.menu_client, R.drawable.menu_client_hover) {
      @Override
      protected void onClickConfirmed(View v, Marker marker) {
        // Clones the tag so renaming usr_id to id does not change the Bundle the marker keeps for
        // later clicks.
        Bundle args = (Bundle) ((Bundle) marker.getTag()).clone();
        if (args.containsKey("usr_id") && args.getInt("usr_id") > 0) {
          args.putInt("id", args.getInt("usr_id"));
          args.remove("usr_id");
          FragmentsSupervisor.add(UserFragment.class, args);
        }
      }
    };

    btn2 = (LinearLayout) this.inflater.inflate(R.layout.drawable_btn, null);
    ((TextView) btn2.findViewById(R.id.title)).setText(ToolsRes.getString(R.string.action_edit_position));
    btn2.findViewById(R.id.drawable).setBackgroundResource(R.drawable.menu_map);
    btn2.setLayoutParams(btnLayout);

    btn2touchListener = new OnInfoWindowElemTouchListener(btn2, R.drawable.menu_map, R.drawable.menu_map_hover) {
      @Override
      protected void onClickConfirmed(View v, Marker marker) {
        Bundle args = (Bundle) ((Bundle) marker.getTag()).clone();
        // Passes a copy because setMarkerNewLocation keeps the Bundle in its submit and cancel
        // handlers.
        setMarkerNewLocation(args);
      }
    };

    btn3 = (LinearLayout) this.inflater.inflate(R.layout.drawable_btn, null);
    ((TextView) btn3.findViewById(R.id.title)).setText(ToolsRes.getString(R.string.new_devis));
    btn3.findViewById(R.id.drawable).setBackgroundResource(R.drawable.menu_order_new);
    btn3.setLayoutParams(btnLayout);

    btn3touchListener = new OnInfoWindowElemTouchListener(btn3, R.drawable.menu_order_new, R.drawable.menu_order_new_hover) {
      @Override
      protected void onClickConfirmed(View v, Marker marker) {
        Bundle args = (Bundle) ((Bundle) marker.getTag()).clone();
        // Drops any "id" key, so OrderFragment gets only the user and address fields.
        args.remove("id");
        FragmentsSupervisor.add(OrderFragment.class, args);
      }
    };

    btn1.setOnTouchListener(btn1touchListener);
    btn2.setOnTouchListener(btn2touchListener);
    btn3.setOnTouchListener(btn3touchListener);

    // Single row holding the three buttons; MyInfoWindowAdapter moves it into the info window
    // below the user details.
    btn_wrap = new LinearLayout(getContext());
    LinearLayout.LayoutParams      btn_wrapLP = new LinearLayout.LayoutParams(
        LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
    btn_wrapLP.gravity = Gravity.CENTER_HORIZONTAL;
    btn_wrap.setLayoutParams(btn_wrapLP);
    btn_wrap.setGravity(Gravity.CENTER_HORIZONTAL);
    btn_wrap.setPadding(0, 10, 0, 0);
    btn_wrap.addView(btn1);
    btn_wrap.addView(btn2);
    btn_wrap.addView(btn3);

    map = (MapView) mapWrapperLayout.findViewById(R.id.map);

    // Gets the MapView from the XML layout and creates it
    map.onCreate(savedInstanceState);

    // Tells the system to listen to the NetworkReceiver
    receiver = new NetworkReceiver() {
      @Override
      public void onReceive(Context context, Intent intent) {
        manage_showing_map();
      }
    };
    getContext().registerReceiver(receiver, new IntentFilter("com.raltedor.NetworkReceiver"));

    // First load; the loader stays visible until onMapReady hides it.
    manage_showing_map();
    return mapWrapperLayout;
  }

  private void load_map() {
    // Gets to GoogleMap from the MapView and does initialization stuff
    try {
      // A failure here is only printed, and getMapAsync is still tried.
      MapsInitializer.initialize(this.getActivity().getApplicationContext());
    } catch (Exception e) {
      e.printStackTrace();
    }

    map.getMapAsync(new OnMapReadyCallback() {
      @Override
      public void onMapReady(GoogleMap gMapi) {
        // Hands the map and two dp values, converted to pixels, to the wrapper layout, which also
        // receives the info-window view from getInfoWindow.
        mapWrapperLayout.init(gMapi, getPixelsFromDp(getContext(), 60), getPixelsFromDp(getContext(), 0));
        map.onResume();
        gMap = gMapi;

        set_markers();

        // Unlike btn1, this copy keeps usr_id next to the new id key.
        gMap.setOnInfoWindowClickListener(new GoogleMap.OnInfoWindowClickListener() {
          @Override
          public void onInfoWindowClick(Marker marker) {
            Tools.log("infowindows click");
            // Marker that contains the data except icon
            Bundle args = (Bundle) ((Bundle) marker.getTag()).clone();
            if (args.containsKey("usr_id") && args.getInt("usr_id") > 0) {
              args.putInt("id", args.getInt("usr_id"));
              FragmentsSupervisor.add(UserFragment.class, args);
            }
          }
        });

        gMap.setOnMapClickListener(new GoogleMap.OnMapClickListener() {
          @Override
          public void onMapClick(LatLng point) {
            // Taps only act in edit mode, where temp_marker has been created by
            // setMarkerNewLocation.
            if (edit_mode) {
              newPos = point;
              temp_marker.setPosition(point);
              gMap.animateCamera(CameraUpdateFactory.newLatLng(point));
            }
          }
        });

        gMap.setMyLocationEnabled(true);
        gMap.setInfoWindowAdapter(new MyInfoWindowAdapter());

        // load last location
        Cursor rows = LocationDb.getInstance().getLast();
        if (rows != null && rows.getCount() > 0) {
          rows.moveToFirst();
          LatLng myPosition = new LatLng(rows.getDouble(rows.getColumnIndex("lat")), rows.getDouble(rows.getColumnIndex("lng")));
          gMap.moveCamera(CameraUpdateFactory.newCameraPosition(new CameraPosition.Builder().target(myPosition).zoom(15).build()));
        }
        if (rows != null)
          rows.close();

        // Reveals the map and hides the loader only once markers and listeners are in place.
        map.setVisibility(View.VISIBLE);
        _loader.setVisibility(View.GONE);
        // show notice location service disabled + location
        set_location();
      }
    });
  }

  private void set_markers() {
    if (locations != null && locations.size() > 0) {
      // Clears drawn markers only when a previous load left a non-empty list, so a reload does not
      // draw each address twice.
      gMap.clear();
    }

    // Replaces the list with a fresh read, so markers follow database changes such as a saved
    // repositioning.
    locations = UsersAddressDb.getInstance().get_users_locations();
    // set every user address on the map
    for (FdvContentValues location : locations) {
      // Entries with neither coordinate key are skipped and get no marker.
      if (location.containsKey("latitude") || location.containsKey("longitude")) {
        Marker marker = gMap.addMarker(new MarkerOptions().position(new LatLng(location.getAsDouble("latitude"), location.getAsDouble("longitude"))));

        // display a different icon on marker based on last report data
        // load report stat
        Bundle args = new Bundle();
        args.putBoolean("last_report", true);
        args.putInt("offset", 0);
        args.putInt("limit", 1);
        args.putInt("usr_id", location.getAsInteger("usr_id"));
        args.putBoolean("ago", true);

        // Asks for at most one row, the user's last report, with its "ago" value; with no report
        // the marker keeps the default icon.
        List<FdvContentValues> reports = ReportsDb.getInstance().get(args);
        if (reports != null && reports.size() > 0) {
          FdvContentValues report = reports.get(0);
          // Above 30 gives red, above 15 up to 30 orange, 15 or less green; for example ago 20 is
          // orange and ago 15 is green.
          if (report.getAsInteger("ago") > 30) {
            // out of date
            marker.setIcon(BitmapDescriptorFactory.defaultMarker(BitmapDescriptorFactory.HUE_RED));
          }
          else if (report.getAsInteger("ago") > 15) {
            // old
            marker.setIcon(BitmapDescriptorFactory.defaultMarker(BitmapDescriptorFactory.HUE_ORANGE));
          }
          else {
            // ok
            marker.setIcon(BitmapDescriptorFactory.defaultMarker(BitmapDescriptorFactory.HUE_GREEN));
          }
        }

        Bundle bMarker = new Bundle();
        bMarker.putInt("usr_id", location.getAsInteger("usr_id"));
        bMarker.putInt("adr_id", location.getAsInteger("adr_id"));
        bMarker.putString("ref", location.getAsString("ref"));
        bMarker.putString("prf_id", location.getAsString("prf_id"));
        bMarker.putString("society", location.getAsString("society"));
        bMarker.putString("lastname", location.getAsString("lastname"));
        bMarker.putString("firstname", location.getAsString("firstname"));
        // Joins the five address parts with single spaces, missing parts becoming empty, so
        // address1 "A" and city "C" alone give "A    C" with four spaces; edit mode puts this text
        // in the search box.
        bMarker.putString("adr_full", "" +
            location.getAsString("adr_address1", "") + " " +
            location.getAsString("adr_address2", "") + " " +
            location.getAsString("adr_address3", "") + " " +
            location.getAsString("adr_postal_code", "") + " " +
            location.getAsString("adr_city", "")
        );

        // The tag is what every info-window and button handler reads.
        marker.setTag(bMarker);

        markers_list.put(location.getAsInteger("adr_id"), marker);
      }
    }
  }

  private void set_location() {
    // Only when location services are off: the view falls back to the last stored location.
    if (!Tools.isLocationenabled()) {
      Cursor last_location = LocationDb.getInstance().getLast();
      if (last_location != null) {
        if (last_location.getCount() > 0) {
          last_location.moveToFirst();

          // if last location is older than 30minutes we show a notice
          Calendar calendar = Calendar.getInstance();
          calendar.add(Calendar.MINUTE, -30);
          if (calendar.after(Strings.convertDateEnToJava(last_location.getString(last_location.getColumnIndex("date_created"))))) {
            location_notice.setText(ToolsRes.getString(R.string.last_known_location));
            location_notice.setVisibility(View.VISIBLE);
          } else {
            location_notice.setVisibility(View.GONE);
          }

          // Pans to the stored point at zoom 12, moving the camera away from the one set in
          // onMapReady.
          gMap.animateCamera(CameraUpdateFactory.newLatLngZoom(new LatLng(
              last_location.getDouble(last_location.getColumnIndex("lat")),
              last_location.getDouble(last_location.getColumnIndex("lng"))
          ), 12));
        }
        last_location.close();
      }
    }

    // The legend is shown either way, once the map has loaded.
    legend.setVisibility(View.VISIBLE);
  }

  /**
   * Adds 0.5 before the int cast so the result rounds to the nearest pixel: 60dp at density 1.5
   * gives 90.5, which becomes 90.
   */
  public static int getPixelsFromDp(Context context, float dp) {
    final float scale = context.getResources().getDisplayMetrics().density;
    return (int) (dp * scale + 0.5f);
  }

  /**
   * Builds one shared info-window view and reuses it for every marker, loading user details
   * asynchronously and caching the last loaded user id.
   */
  class MyInfoWindowAdapter implements GoogleMap.InfoWindowAdapter {

    final View contentsView;
    int usr_loaded = 0;
    UsersAsyncTask usrtask;
    LinearLayout wrapper;
    Bundle bMarker;

    RelativeLayout loader;

    /**
     * Starts in the loading state: details and buttons hidden, loader shown.
     */
    private MyInfoWindowAdapter() {
      UsrListDisplay userList = new UsrListDisplay();
      wrapper = new LinearLayout(getContext());
      wrapper.setOrientation(LinearLayout.VERTICAL);
      contentsView = userList.getView();
      contentsView.setLayoutParams(new ViewGroup.LayoutParams(Tools.dip(400), ViewGroup.LayoutParams.WRAP_CONTENT));

      loader = (RelativeLayout) Const.main_activity.getLayoutInflater().inflate(R.layout.loader, null);

      contentsView.setVisibility(View.GONE);
      btn_wrap.setVisibility(View.GONE);
      loader.setVisibility(View.VISIBLE);
      // Each view is detached from any former parent first, because a view can only be added to
      // one parent.
      if ( loader.getParent() != null)
        ((ViewGroup)loader.getParent()).removeView(loader);
      if ( contentsView.getParent() != null)
        ((ViewGroup)contentsView.getParent()).removeView(contentsView);
      if ( btn_wrap.getParent() != null)
        ((ViewGroup)btn_wrap.getParent()).removeView(btn_wrap);

      wrapper.addView(loader);
      wrapper.addView(contentsView);
      wrapper.addView(btn_wrap);
    }

    @Override
    public View getInfoWindow(final Marker marker) {
      btn1touchListener.setMarker(marker);
      btn2touchListener.setMarker(marker);
      btn3touchListener.setMarker(marker);

      mapWrapperLayout.setMarkerWithInfoWindow(marker, wrapper);
      return  null;
    }

    /**
     * Returns null for markers without a tag or a positive usr_id, so those show no window.
     */
    @Override
    public View getInfoContents(final Marker marker) {
      if (marker.getTag() == null)
        return null;
      // Marker that contains the data except icon
      bMarker = (Bundle) marker.getTag();
      // Show the info window
      if (bMarker.containsKey("usr_id") && bMarker.getInt("usr_id") > 0) {
        Bundle args = new Bundle();
        args.putInt("id", bMarker.getInt("usr_id"));

        // Starts a load only when this user differs from the last one loaded; for the same user
        // the wrapper, already filled, is returned at once. A pending task for another user is
        // cancelled first.
        if (usr_loaded != bMarker.getInt("usr_id")) {
          if (usrtask != null)
            usrtask.cancel(true);
          // display loading while data are loading
          usrtask = new UsersAsyncTask(
              new UsersAsyncTask.UsersAsyncTaskInterface() {
                @Override
                public void onUsersAsyncTaskStart(Boolean force) {
                  contentsView.setVisibility(View.GONE);
                  btn_wrap.setVisibility(View.GONE);
                  loader.setVisibility(View.VISIBLE);
                }

                @Override
                public void onUsersAsyncTaskComplete(List<FdvContentValues> cListUsers, int total, Boolean isEnd) {
                  // Takes the first row only, and stores its id so the next call for this user
                  // skips loading.
                  FdvContentValues user = cListUsers.get(0);
                  usr_loaded = user.getAsInteger("id");

                  UsrListDisplay.setData(contentsView, user, R.color.white);

                  loader.setVisibility(View.GONE);
                  contentsView.setVisibility(View.VISIBLE);
                  btn_wrap.setVisibility(View.VISIBLE);

                  // Hides and reshows the window so the map draws it again with the loaded details
                  // instead of the loader.
                  marker.hideInfoWindow();
                  marker.showInfoWindow();
                }
              }, args, null, true);
          usrtask.execute();
        }
        return wrapper;
      } else {
        return null;
      }
    }
  }

  /**
   * Enters edit mode for the address in bMarker: shows only a temporary marker at its current
   * position plus the search box and submit and cancel buttons. The Bundle must carry an adr_id
   * present in markers_list.
   */
  public void setMarkerNewLocation(final Bundle bMarker) {
    edit_mode = true;
    gMap.getUiSettings().setMapToolbarEnabled(false);

    legend.setVisibility(View.GONE);

    // Hides every real marker so only the temporary one can be moved.
    for(Map.Entry<Integer,Marker> entry : markers_list.entrySet()) {
      entry.getValue().setVisible(false);
    }

    // Both positions start at the current marker position; oldPos keeps it for cancel.
    newPos = markers_list.get(bMarker.getInt("adr_id")).getPosition();
    oldPos = newPos;
    temp_marker = gMap.addMarker(new MarkerOptions().position(newPos));

    input_search = (FdvEditTextSearchView) mapWrapperLayout.findViewById(R.id.input_search);
    input_search.setOdd();
    input_search.setText(bMarker.getString("adr_full"));
    // Geocodes the typed text, asking for up to five matches and using the first; no match leaves
    // the marker where it is.
    mapWrapperLayout.findViewById(R.id.btn_search).setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        Geocoder coder = new Geocoder(getContext(), Locale.getDefault());
        if (Geocoder.isPresent()) {
          try {
            List<Address> address = coder.getFromLocationName(input_search.getText(), 5);
            if (address.size() > 0) {
              Double loc_lat = address.get(0).getLatitude();
              Double loc_lng = address.get(0).getLongitude();

              LatLng location = new LatLng(loc_lat, loc_lng);

              newPos = location;
              temp_marker.setPosition(location);

              gMap.animateCamera(CameraUpdateFactory.newLatLngZoom(location, 15));
            }
          } catch (IOException e) {
            e.printStackTrace();
            Tools.alertError(ToolsRes.getString(R.string.geolocation_android_error));
          }
        } else {
          Tools.alertError(ToolsRes.getString(R.string.geolocation_android_error));
        }
        Tools.hideKeyboard();
      }
    });

    // Saves the new coordinates to the address row, flagged as a manual location with the current
    // time, then moves the real marker so the map matches without a reload.
    mapWrapperLayout.findViewById(R.id.btn_submit).setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        ContentValues cv = new ContentValues();
        cv.put("adr_latitude", newPos.latitude);
        cv.put("adr_longitude", newPos.longitude);
        cv.put("adr_usr_id", bMarker.getInt("usr_id"));
        cv.put("adr_id", bMarker.getInt("adr_id"));
        cv.put("adr_manual_location", 1);
        cv.put("adr_date_location", Strings.getCurrentDatetime());
        UsersAddressDb.getInstance().upd_row(cv);

        markers_list.get(bMarker.getInt("adr_id")).setPosition(newPos);

        Tools.hideKeyboard();
        newMarkerLocationDone(bMarker.getInt("adr_id"), newPos);
      }
    });

    // Leaves the database and the real marker unchanged and pans back to the starting position.
    mapWrapperLayout.findViewById(R.id.btn_cancel).setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        newMarkerLocationDone(bMarker.getInt("adr_id"), oldPos);
      }
    });

    mapWrapperLayout.findViewById(R.id.input_search_txt).setVisibility(View.VISIBLE);
    mapWrapperLayout.findViewById(R.id.btn_wrapper).setVisibility(View.VISIBLE);
  }

  /**
   * Leaves edit mode: hides the temporary marker, shows all real markers and the legend again,
   * opens the edited marker's info window, hides the edit controls and pans to the given position.
   */
  public void newMarkerLocationDone(int adr_id, LatLng newPositionMarker) {
    temp_marker.setVisible(false);
    legend.setVisibility(View.VISIBLE);
    gMap.getUiSettings().setMapToolbarEnabled(true);

    for(Map.Entry<Integer,Marker> entry : markers_list.entrySet()) {
      entry.getValue().setVisible(true);
    }

    markers_list.get(adr_id).showInfoWindow();

    mapWrapperLayout.findViewById(R.id.input_search_txt).setVisibility(View.GONE);
    mapWrapperLayout.findViewById(R.id.btn_wrapper).setVisibility(View.GONE);
    gMap.animateCamera(CameraUpdateFactory.newLatLng(newPositionMarker));
    // Cleared last, so map taps keep moving the temporary marker until the controls are gone.
    edit_mode = false;
  }

  @Override
  public void onLocationChanged(Location location) {
    // Pans to each new fix without changing zoom.
    gMap.animateCamera(CameraUpdateFactory.newLatLng(new LatLng(location.getLatitude(), location.getLongitude())));
  }

  @Override
  public void onStatusChanged(String provider, int status, Bundle extras) {

  }

  @Override
  public void onProviderEnabled(String provider) {

  }

  @Override
  public void onProviderDisabled(String provider) {

  }

  /**
   * Reloading is skipped in edit mode, since load_map would re-run set_markers and clear the
   * temporary marker and hidden markers.
   */
  private void manage_showing_map() {
    if (!edit_mode) {
      _loader.setVisibility(View.VISIBLE);
      load_map();
    }

    // The notice is hidden again only when it is visible and the device is connected.
    if (!Tools.isConnected()) {
      internet_notice.setText(ToolsRes.getString(R.string.no_internet));
      internet_notice.setBackgroundColor(ToolsRes.getColor(R.color.error));
      internet_notice.setVisibility(View.VISIBLE);
    } else if (internet_notice.getVisibility() == View.VISIBLE)
      internet_notice.setVisibility(View.GONE);
  }

  /**
   * MapView needs the host's lifecycle calls forwarded; resume, pause and destroy are passed on
   * here.
   */
  @Override
  public void onResume() {
    super.onResume();
    map.onResume();
  }

  @Override
  public void onPause() {
    super.onPause();
    map.onPause();
  }

  @Override
  public void onDestroyView() {
    super.onDestroyView();
    // Unregisters once and nulls the field, so a second call does nothing.
    if (receiver != null) {
      getContext().unregisterReceiver(receiver);
      receiver = null;
    }
  }

  @Override
  public void onDestroy() {
    super.onDestroy();
    map.onDestroy();
  }

  @Override
  public void onShow() {
    super.onShow();
    // refresh location on map
    set_markers();
  }
}
