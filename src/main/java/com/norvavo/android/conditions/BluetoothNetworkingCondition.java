/*
 * Gathers the local Bluetooth adapter's name, address, power state, scan mode and bonded devices.
 * Each value is recorded twice: in a Tree under slash-separated paths, and in a JSONObject where
 * the medium values sit in a nested object. Nothing is collected until acquire runs the fetch
 * methods. asTree and toJson hand back the live result objects, so their content reflects whatever
 * acquire has written so far.
 */
package com.norvavo.android.conditions;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothClass;
import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.os.Looper;

import com.norvavo.android.common.Tree;
import com.norvavo.android.device.BluetoothDeviceClassMapper;
import com.norvavo.android.inject.AppInjector;
import com.norvavo.android.protocol.JsonUtils;

import com.google.inject.Inject;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Bluetooth condition information supplied in a JSONObject format
 */
public class BluetoothNetworkingCondition extends Condition implements ConditionModel {

  private static final String TAG = BluetoothNetworkingCondition.class.getSimpleName();
  /**
   * Top-level JSON result. The constructor links mediumJson into it under "medium", so values
   * later put into mediumJson show up nested there.
   */
  JSONObject jsonObject = new JSONObject();
  JSONObject mediumJson = new JSONObject();
  private Tree resultTree = new Tree();
  private BluetoothAdapter bluetoothAdapter;

  @Inject
  public BluetoothNetworkingCondition(Context context, BluetoothAdapter bluetoothAdapter) {
    super(context);
    this.bluetoothAdapter = bluetoothAdapter;
    // Looper.prepare throws if called twice on one thread, hence the check for an existing Looper.
    if (Looper.myLooper() == null) {
      Looper.prepare();
    }
    AppInjector.injectMembers(this);
    this.resultTree = new Tree();
    JsonUtils.safePut(this.jsonObject, "medium", mediumJson);
  } //Constructor

  /**
   * Returns null, not a Tree, for a device whose Bluetooth class is unavailable; a null device
   * throws. Major and minor class come from BluetoothDeviceClassMapper.
   */
  public static Tree describeBluetoothDevice(BluetoothDevice dev) {
    if (dev == null) {
      throw new IllegalArgumentException("Device can not be null.");
    }

    BluetoothClass bluetoothClass = dev.getBluetoothClass();
    Tree res = null;
    if (bluetoothClass != null) {
      res = new Tree();
      res.setValue("name", dev.getName());
      res.setValue("mac", dev.getAddress());

      BluetoothDeviceClassMapper bdcm = new BluetoothDeviceClassMapper(bluetoothClass);
      res.setValue("class/major", bdcm.getMajorClass());
      res.setValue("class/minor", bdcm.getMinorClass());
    }

    return res;
  }//describeBluetoothDevice

  /**
   * Unlike describeBluetoothDevice, a null device is not an error: both a null device and a
   * classless device produce NULL. Otherwise name, mac and a nested class object with major and
   * minor are filled in.
   */
  public static JSONObject describeBluetoothDeviceJson(BluetoothDevice dev) {
    JSONObject obj;
    if (dev == null || dev.getBluetoothClass() == null) {
      obj = NULL;
    } else {
      BluetoothClass bluetoothClass = dev.getBluetoothClass();
      obj = new JSONObject();
      JsonUtils.safePut(obj, "name", dev.getName());
      JsonUtils.safePut(obj, "mac", dev.getAddress());

      BluetoothDeviceClassMapper bdcm = new BluetoothDeviceClassMapper(bluetoothClass);
      JSONObject classJson = new JSONObject();
      JsonUtils.safePut(obj, "class", classJson);
      JsonUtils.safePut(classJson, "major", bdcm.getMajorClass());
      JsonUtils.safePut(classJson, "minor", bdcm.getMinorClass());
    }

    return obj;
  }//describeBluetoothDeviceJson

  @Override
  public Tree asTree() {
    return this.resultTree;
  }

  /**
   * If the adapter call throws NullPointerException, both the tree and the JSON are left without a
   * device name.
   */
  void fetchDeviceName() {
    try {
      resultTree.setValue("medium/device-name", bluetoothAdapter.getName());
      JsonUtils.safePut(mediumJson, "device-name", bluetoothAdapter.getName());
    } catch (NullPointerException e) {
      //Bluetooth probably off
    }
  }//fetchDeviceName

  void fetchMacAddress() {
    resultTree.setValue("mac", bluetoothAdapter.getAddress());
    JsonUtils.safePut(jsonObject, "mac", bluetoothAdapter.getAddress());
  }//fetchMacAddress

  void fetchAdapterState() {
    String state;
    switch (bluetoothAdapter.getState()) {
      case BluetoothAdapter.STATE_ON:
        state = "on";
        break;

      case BluetoothAdapter.STATE_OFF:
        state = "off";
        break;

      case BluetoothAdapter.STATE_TURNING_ON:
        state = "turning on";
        break;

      case BluetoothAdapter.STATE_TURNING_OFF:
        state = "turning off";
        break;

      default:
        state = "unknown";
        break;

    }
    resultTree.setValue("state", state);
    JsonUtils.safePut(jsonObject, "state", state);
  }//fetchAdapterState

  void fetchAvailability() {
    String availability;
    // SCAN_MODE_CONNECTABLE_DISCOVERABLE is reported as "discoverable"; any mode not listed
    // becomes "unknown".
    switch (bluetoothAdapter.getScanMode()) {
      case BluetoothAdapter.SCAN_MODE_CONNECTABLE:
        availability = "connectable";
        break;

      case BluetoothAdapter.SCAN_MODE_CONNECTABLE_DISCOVERABLE:
        availability = "discoverable";
        break;

      case BluetoothAdapter.SCAN_MODE_NONE:
        availability = "none";
        break;

      default:
        availability = "unknown";
    }
    resultTree.setValue("medium/availability", availability);
    JsonUtils.safePut(mediumJson, "availability", availability);

  }//fetchAvailability

  /**
   * The tree and JSON lists can differ. A classless device is dropped from the tree but adds a
   * NULL entry to the JSON array, so three bonded devices with one classless give two tree entries
   * and three JSON entries. The tree key is set only when at least one device remains, while the
   * JSON array is always written, possibly empty.
   */
  void fetchPairedDevices() {

    List<Tree> devices = new ArrayList<Tree>();
    JSONArray devicesJson = new JSONArray();

    for (BluetoothDevice dev : bluetoothAdapter.getBondedDevices()) {
      Tree deviceTree = describeBluetoothDevice(dev);
      if (deviceTree != null) {
        devices.add(deviceTree);
      }
      devicesJson.put(describeBluetoothDeviceJson(dev));
    }

    if (devices.size() > 0) {
      resultTree.setValue("medium/paired-devices", devices);
    }
    JsonUtils.safePut(mediumJson, "paired-devices", devicesJson);
  }//fetchPairedDevices

  @Override
  public void acquire() {
    // With no adapter nothing is fetched, and toJson returns only the empty medium object.
    if (bluetoothAdapter != null) {
      fetchDeviceName();
      fetchMacAddress();
      fetchAdapterState();
      fetchAvailability();
      fetchPairedDevices();
    }

  }//acquire

  @Override
  public JSONObject toJson() {
    return this.jsonObject;
  }
}
