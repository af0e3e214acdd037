/*
 * Turns the numeric class of a Bluetooth device into short lowercase labels. The constructor
 * rejects null, so both getters can read the held class without checks. getMajorClass switches on
 * the major part alone. getMinorClass switches on the full device class, so each label there
 * belongs to one major group. Any value a switch does not list gives the shared UNKNOWN label, so
 * neither getter returns null.
 */
package com.norvavo.android.device;

import android.bluetooth.BluetoothClass;

/**
 * Names the major and minor class of a Bluetooth device, e.g. "phone" and "smart".
 */
public class BluetoothDeviceClassMapper {
    /**
     * Fallback label for both getters. A value the platform may add later lands here instead of
     * failing.
     */
    static final String UNKNOWN = "unknown";

    /**
     * The class is kept as given and read again on each getter call; no label is cached.
     */
    private final BluetoothClass bluetoothClass;

    public BluetoothDeviceClassMapper(BluetoothClass bluetoothClass) {
        // Failing here, at construction, keeps a null from surfacing later as a
        // NullPointerException inside one of the getters.
        if (bluetoothClass == null) {
            throw new IllegalArgumentException("Bluetooth class must not be null");
        }
        this.bluetoothClass = bluetoothClass;
    }

    public String getMajorClass() {
        // getMajorDeviceClass keeps only the major bits of the class. So a smartphone, whose full
        // class is PHONE_SMART, lands on Major.PHONE and gives "phone".
        switch (bluetoothClass.getMajorDeviceClass()) {
            case BluetoothClass.Device.Major.MISC:
                return "misc";
            case BluetoothClass.Device.Major.COMPUTER:
                return "computer";
            case BluetoothClass.Device.Major.PHONE:
                return "phone";
            case BluetoothClass.Device.Major.NETWORKING:
                return "networking";
            case BluetoothClass.Device.Major.AUDIO_VIDEO:
                return "audio-video";
            case BluetoothClass.Device.Major.PERIPHERAL:
                return "peripheral";
            case BluetoothClass.Device.Major.IMAGING:
                return "imaging";
            case BluetoothClass.Device.Major.WEARABLE:
                return "wearable";
            case BluetoothClass.Device.Major.TOY:
                return "toy";
            case BluetoothClass.Device.Major.HEALTH:
                return "health";
            // A device that calls itself uncategorized gets "uncategorized". Only a value outside
            // these constants gets "unknown", so the two labels mean different things.
            case BluetoothClass.Device.Major.UNCATEGORIZED:
                return "uncategorized";
            default:
                return UNKNOWN;
        }
    }

    /**
     * The minor class within the major one. Classes the platform names no minor class for, such
     * as peripherals, give "unknown".
     */
    public String getMinorClass() {
        // getDeviceClass returns the major and minor bits together. The same minor meaning under
        // two majors, such as uncategorized, therefore needs one case per major.
        switch (bluetoothClass.getDeviceClass()) {
            // Six majors share this label, so the major group must be read from getMajorClass to
            // tell them apart.
            case BluetoothClass.Device.COMPUTER_UNCATEGORIZED:
            case BluetoothClass.Device.PHONE_UNCATEGORIZED:
            case BluetoothClass.Device.AUDIO_VIDEO_UNCATEGORIZED:
            case BluetoothClass.Device.WEARABLE_UNCATEGORIZED:
            case BluetoothClass.Device.TOY_UNCATEGORIZED:
            case BluetoothClass.Device.HEALTH_UNCATEGORIZED:
                return "uncategorized";
            case BluetoothClass.Device.COMPUTER_DESKTOP:
                return "desktop";
            case BluetoothClass.Device.COMPUTER_SERVER:
                return "server";
            case BluetoothClass.Device.COMPUTER_LAPTOP:
                return "laptop";
            case BluetoothClass.Device.COMPUTER_HANDHELD_PC_PDA:
                return "handheld pc/pda";
            case BluetoothClass.Device.COMPUTER_PALM_SIZE_PC_PDA:
                return "palm-size pc/pda";
            // Named "wearable computer" so it is not mistaken for the wearable major group, whose
            // members appear further down.
            case BluetoothClass.Device.COMPUTER_WEARABLE:
                return "wearable computer";
            case BluetoothClass.Device.PHONE_CELLULAR:
                return "cellular";
            case BluetoothClass.Device.PHONE_CORDLESS:
                return "cordless";
            case BluetoothClass.Device.PHONE_SMART:
                return "smart";
            case BluetoothClass.Device.PHONE_MODEM_OR_GATEWAY:
                return "modem or gateway";
            case BluetoothClass.Device.PHONE_ISDN:
                return "isdn";
            // A headset belongs to the audio-video major group, even though its label says
            // wearable.
            case BluetoothClass.Device.AUDIO_VIDEO_WEARABLE_HEADSET:
                return "wearable headset";
            case BluetoothClass.Device.AUDIO_VIDEO_HANDSFREE:
                return "handsfree";
            case BluetoothClass.Device.AUDIO_VIDEO_MICROPHONE:
                return "microphone";
            case BluetoothClass.Device.AUDIO_VIDEO_LOUDSPEAKER:
                return "loudspeaker";
            case BluetoothClass.Device.AUDIO_VIDEO_HEADPHONES:
                return "headphones";
            case BluetoothClass.Device.AUDIO_VIDEO_PORTABLE_AUDIO:
                return "portable audio";
            case BluetoothClass.Device.AUDIO_VIDEO_CAR_AUDIO:
                return "car audio";
            case BluetoothClass.Device.AUDIO_VIDEO_SET_TOP_BOX:
                return "set-top box";
            case BluetoothClass.Device.AUDIO_VIDEO_HIFI_AUDIO:
                return "hifi audio";
            case BluetoothClass.Device.AUDIO_VIDEO_VCR:
                return "vcr";
            case BluetoothClass.Device.AUDIO_VIDEO_VIDEO_CAMERA:
                return "video camera";
            case BluetoothClass.Device.AUDIO_VIDEO_CAMCORDER:
                return "camcorder";
            case BluetoothClass.Device.AUDIO_VIDEO_VIDEO_MONITOR:
                return "video monitor";
            case BluetoothClass.Device.AUDIO_VIDEO_VIDEO_DISPLAY_AND_LOUDSPEAKER:
                return "video display and loudspeaker";
            case BluetoothClass.Device.AUDIO_VIDEO_VIDEO_CONFERENCING:
                return "video conferencing";
            // This toy is an audio-video minor class. It is listed apart from the toy major
            // group's cases below.
            case BluetoothClass.Device.AUDIO_VIDEO_VIDEO_GAMING_TOY:
                return "video gaming toy";
            case BluetoothClass.Device.WEARABLE_WRIST_WATCH:
                return "wrist watch";
            case BluetoothClass.Device.WEARABLE_PAGER:
                return "pager";
            case BluetoothClass.Device.WEARABLE_JACKET:
                return "jacket";
            case BluetoothClass.Device.WEARABLE_HELMET:
                return "helmet";
            case BluetoothClass.Device.WEARABLE_GLASSES:
                return "glasses";
            case BluetoothClass.Device.TOY_ROBOT:
                return "robot";
            case BluetoothClass.Device.TOY_VEHICLE:
                return "vehicle";
            case BluetoothClass.Device.TOY_DOLL_ACTION_FIGURE:
                return "doll/action figure";
            case BluetoothClass.Device.TOY_CONTROLLER:
                return "controller";
            case BluetoothClass.Device.TOY_GAME:
                return "game";
            case BluetoothClass.Device.HEALTH_BLOOD_PRESSURE:
                return "blood pressure";
            case BluetoothClass.Device.HEALTH_THERMOMETER:
                return "thermometer";
            case BluetoothClass.Device.HEALTH_WEIGHING:
                return "weighing";
            case BluetoothClass.Device.HEALTH_GLUCOSE:
                return "glucose";
            case BluetoothClass.Device.HEALTH_PULSE_OXIMETER:
                return "pulse oximeter";
            case BluetoothClass.Device.HEALTH_PULSE_RATE:
                return "pulse rate";
            case BluetoothClass.Device.HEALTH_DATA_DISPLAY:
                return "data display";
            // Devices of the misc, networking, peripheral and imaging majors have no case here, so
            // their minor class is always "unknown".
            default:
                return UNKNOWN;
        }
    }
}
