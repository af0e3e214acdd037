/*
 * Collects a snapshot of device and OS data and, in QA mode, CPU, memory, storage, environment and
 * locale data. Each value is stored twice: in a Tree under a slash-separated path, and in a nested
 * JSONObject whose keys mirror that path. The constructor injects members before the first fetch
 * because the mode check reads the injected configuration. acquire repeats the same fetch into the
 * same two containers. Each helper attaches its own section to systemConditionJson and writes the
 * matching tree paths, so asTree and toJson expose what the latest pass gathered.
 */
package com.norvavo.android.conditions;

import android.app.ActivityManager;
import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.os.Build;
import android.os.Environment;
import android.os.StatFs;

import com.norvavo.android.Applause;
import com.norvavo.android.common.Tree;
import com.norvavo.android.config.Configuration;
import com.norvavo.android.device.DeviceUtils;
import com.norvavo.android.inject.AppInjector;
import com.norvavo.android.log.LibLog;
import com.norvavo.android.protocol.JsonUtils;
import com.norvavo.android.util.Files;

import com.google.inject.Inject;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Method;
import java.math.BigInteger;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Locale;
import java.util.Map;
import java.util.Properties;
import java.util.jar.JarFile;
import java.util.zip.ZipEntry;

import org.json.JSONObject;

public class SystemCondition extends Condition implements ConditionModel {

    private static final String TAG = SystemCondition.class.getSimpleName();

    @Inject
    Configuration configuration;

    /**
     * Root of the JSON view; each fetch helper attaches its section here, and toJson returns this
     * same instance.
     */
    JSONObject systemConditionJson = new JSONObject();
    /**
     * Tree view of the same data, keyed by paths such as device/model or storage/internal/free.
     */
    private Tree resultTree = new Tree();

    public SystemCondition(Context context) {
        super(context);
        // Injection must come before fetching: fetchSystemConditionInfo reads configuration.mode,
        // and configuration stays null until the injector fills it.
        AppInjector.injectMembers(this);
        fetchSystemConditionInfo();
    }

    @Override
    public Tree asTree() { return resultTree; }

    /**
     * Device and OS data are gathered in every mode; the CPU, memory, storage, environment and
     * locale reads run only when the configured mode is QA.
     */
    private void fetchSystemConditionInfo() {
        fetchDeviceData();
        fetchOperatingSystemVersion();
        if (configuration.mode == Applause.Mode.QA) {
            fetchCpuString();
            fetchMemoryState();
            fetchStorageState();
            fetchEnvironment();
            fetchLocale();
        }
    }

    /**
     * Fills the environment section from three sources in order (manifest digest, process
     * environment variables, system properties), then attaches it to the root object.
     */
    void fetchEnvironment() {
        JSONObject environmentJson = new JSONObject();
        fetchUuid(environmentJson);
        fetchEnvironmentVariables(environmentJson);
        fetchEnvironmentProperties(environmentJson);
        JsonUtils.safePut(systemConditionJson, "environment", environmentJson);
    }

    /**
     * Derives an identifier from the installed package by hashing the raw bytes of the APK's
     * META-INF/MANIFEST.MF with SHA-256 and storing them as upper-case hex. If the APK cannot be
     * opened or has no manifest, the one-byte initial array is hashed instead, so every such
     * failure yields the same value.
     */
    private void fetchUuid(JSONObject environmentJson) {
        ApplicationInfo applicationInfo = this.getContext().getApplicationInfo();
        String sourceDirectory = applicationInfo.sourceDir;
        byte[] uuidBytes = {  0x61 };
        try {
            JarFile jar = new JarFile(sourceDirectory);
            ZipEntry ze = jar.getEntry("META-INF/MANIFEST.MF");
            if (ze == null) throw new IOException("No META-INF/MANIFEST.MF in " + sourceDirectory);
            InputStream is = jar.getInputStream(ze);
            ByteArrayOutputStream bos = new ByteArrayOutputStream();
            byte[] buffer = new byte[16384];
            int nRead;
            // Copies the manifest in 16 KB chunks until read returns -1, so a manifest of any size
            // is captured whole.
            while((nRead = is.read(buffer, 0, buffer.length)) != -1) { bos.write(buffer, 0, nRead); }
            bos.flush();
            uuidBytes = bos.toByteArray();
            // Closing the jar closes its entry stream too.
            jar.close();
        } catch (IOException ioe) {  }
        // Any read failure above leaves uuidBytes at its initial single byte, and that is what
        // gets hashed below.
        MessageDigest messageDigest = null;
        try {
            messageDigest = MessageDigest.getInstance("SHA-256");
        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
        }
        messageDigest.reset();
        uuidBytes = messageDigest.digest(uuidBytes);
        // Pads to two hex digits per byte, which is 64 for a 32-byte digest; BigInteger(1, …)
        // reads the bytes as unsigned. BigInteger drops leading zeros, so without the padding a
        // digest starting with bytes 00 0F would lose its first three hex digits.
        String hexDigest = String.format("%0" + uuidBytes.length * 2 + "X", new BigInteger(1, uuidBytes));
        resultTree.setValue("environment/uuid", hexDigest);
        JsonUtils.safePut(environmentJson, "uuid", hexDigest);
    }


    private void fetchDeviceData() {
        JSONObject deviceJson = new JSONObject();
        JsonUtils.safePut(systemConditionJson, "device", deviceJson);
        resultTree.setValue("device/model", Build.MODEL);
        JsonUtils.safePut(deviceJson, "model", Build.MODEL);
        String deviceId = DeviceUtils.getDeviceId(getContext());
        resultTree.setValue("device/id", deviceId);
        JsonUtils.safePut(deviceJson, "id", deviceId);
    }

    /**
     * Builds one summary line from /proc/cpuinfo: the Processor value, then Hardware, Features and
     * BogoMIPS, each appended after "; " only when present. For Processor P, Hardware H and
     * BogoMIPS 38.40 with no Features line, the result is "P; H; 38.40 bogoMIPS".
     */
    private void fetchCpuString() {
        Map<String, String> cpu = Files.readMap(new File("/proc/cpuinfo"));
        StringBuilder sb = new StringBuilder();
        sb.append(cpu.get("Processor"));
        if (cpu.containsKey("Hardware")) {
            sb.append("; " + cpu.get("Hardware"));
        }
        if (cpu.containsKey("Features")) {
            sb.append("; " + cpu.get("Features"));
        }
        if (cpu.containsKey("BogoMIPS")) {
            sb.append("; " + cpu.get("BogoMIPS") + " bogoMIPS");
        }
        resultTree.setValue("cpu", sb.toString());
        JsonUtils.safePut(systemConditionJson, "cpu", sb.toString());
    }

    /**
     * Mixes two sources. MemTotal and MemFree are the text read from /proc/meminfo, while
     * available, is-low and low-threshold come from ActivityManager.MemoryInfo in bytes. Class is
     * the per-app heap limit in megabytes.
     */
    private void fetchMemoryState() {
        ActivityManager am = (ActivityManager) getContext().getSystemService(Context.ACTIVITY_SERVICE);
        ActivityManager.MemoryInfo mi = new ActivityManager.MemoryInfo();
        am.getMemoryInfo(mi);
        Map<String, String> mem = Files.readMap(new File("/proc/meminfo"));
        JSONObject memoryJson = new JSONObject();
        JsonUtils.safePut(systemConditionJson, "memory", memoryJson);
        resultTree.setValue("memory/total", mem.get("MemTotal"));
        JsonUtils.safePut(memoryJson, "total", mem.get("MemTotal"));
        resultTree.setValue("memory/free", mem.get("MemFree"));
        JsonUtils.safePut(memoryJson, "free", mem.get("MemFree"));
        resultTree.setValue("memory/available", mi.availMem);
        JsonUtils.safePut(memoryJson, "available", mi.availMem);
        resultTree.setValue("memory/is-low", mi.lowMemory);
        JsonUtils.safePut(memoryJson, "is-low", mi.lowMemory);
        resultTree.setValue("memory/low-threshold", mi.threshold);
        JsonUtils.safePut(memoryJson, "low-threshold", mi.threshold);
        resultTree.setValue("memory/class", am.getMemoryClass());
        JsonUtils.safePut(memoryJson, "class", am.getMemoryClass());
        // isLowRamDevice is looked up reflectively since older API levels lack it
        try {
            // Any failure here, including a missing method or a null result, is caught, and
            // is-low-ram-device is then simply absent.
            Method lowRamMethod = ActivityManager.class.getMethod("isLowRamDevice", (Class[]) null);
            Boolean lowRam = (Boolean) lowRamMethod.invoke(am, (Object[]) null);
            resultTree.setValue("memory/is-low-ram-device", lowRam.booleanValue());
            JsonUtils.safePut(memoryJson, "is-low-ram-device", lowRam.booleanValue());
        } catch (Throwable th) { }
    }

    /**
     * Both measurements go into one storage object keyed internal and external, and into tree
     * paths storage/<type>/capacity and storage/<type>/free.
     */
    private void fetchStorageState() {
        JSONObject storageObject = new JSONObject();
        JsonUtils.safePut(systemConditionJson, "storage", storageObject);
        fetchStorageState("internal", "/data", storageObject);
        // Only mounted external storage is measured.
        if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
            fetchStorageState("external", Environment.getExternalStorageDirectory().getAbsolutePath(), storageObject);
        }
    }

    /**
     * The type's JSON object is attached before StatFs runs, so if StatFs throws, the JSON keeps
     * an empty entry for that type while the tree gets nothing, and the error is only logged.
     */
    private void fetchStorageState(String type, String path, JSONObject storageObject) {
        try {
            JSONObject storageType = new JSONObject();
            JsonUtils.safePut(storageObject, type, storageType);
            StatFs sfs = new StatFs(path);
            // Both factors are widened to long before multiplying: 1,000,000 blocks of 4096 bytes
            // is 4,096,000,000, beyond the int maximum of 2,147,483,647.
            long capacityInBytes = (long) sfs.getBlockCount() * (long) sfs.getBlockSize();
            // Counts available blocks, those usable by apps, which can be fewer than all free
            // blocks.
            long freeBytes = (long) sfs.getAvailableBlocks() * (long) sfs.getBlockSize();
            resultTree.setValue("storage/" + type + "/capacity", capacityInBytes);
            JsonUtils.safePut(storageType, "capacity", capacityInBytes);
            resultTree.setValue("storage/" + type + "/free", freeBytes);
            JsonUtils.safePut(storageType, "free", freeBytes);
        } catch (Exception e) {
            LibLog.e(TAG, "statfs failed - unable to get storage information");
        }
    }

    /**
     * Writes a constant name, the numeric SDK level and a text line shaped RELEASE CODENAME
     * (INCREMENTAL), for example "4.4 REL (1234)".
     */
    private void fetchOperatingSystemVersion() {
        JSONObject osJson = new JSONObject();
        JsonUtils.safePut(systemConditionJson, "os", osJson);
        resultTree.setValue("os/name", "Android");
        JsonUtils.safePut(osJson, "name", "Android");
        resultTree.setValue("os/version", Build.VERSION.SDK_INT);
        JsonUtils.safePut(osJson, "version", Build.VERSION.SDK_INT);
        String info = String.format("%s %s (%s)", Build.VERSION.RELEASE, Build.VERSION.CODENAME, Build.VERSION.INCREMENTAL);
        resultTree.setValue("os/info", info);
        JsonUtils.safePut(osJson, "info", info);
    }

    /**
     * Each variable becomes both a key of the variables object and a tree path
     * environment/variables/<name>.
     */
    private void fetchEnvironmentVariables(JSONObject environmentJson) {
        JSONObject variablesJson = new JSONObject();

        Map<String, String> env = System.getenv();
        for (Map.Entry<String, String> e : env.entrySet()) {
            resultTree.setValue("environment/variables/" + e.getKey(), e.getValue());
            JsonUtils.safePut(variablesJson, e.getKey(), e.getValue());
        }
        JsonUtils.safePut(environmentJson, "variables", variablesJson);
    }

    private void fetchEnvironmentProperties(JSONObject environmentJson) {
        Properties properties = System.getProperties();
        if (properties != null) {
            JSONObject propertiesJson = new JSONObject();
            for (Map.Entry<Object, Object> property: properties.entrySet()) {
                // Keys and values are converted with toString, so non-string entries are stored as
                // their text form.
                String key = property.getKey().toString();
                String value = property.getValue().toString();
                JsonUtils.safePut(propertiesJson, key, value);
                resultTree.setValue("environment/properties/" + key, value);
            }
            JsonUtils.safePut(environmentJson, "properties", propertiesJson);
        }
    }

    private void fetchLocale() {
        // The display name is rendered in the default locale, e.g. "English (United States)" for
        // en_US on an English device.
        String localeName = Locale.getDefault().getDisplayName();
        resultTree.setValue("locale", localeName);
        JsonUtils.safePut(systemConditionJson, "locale", localeName);
    }

    @Override
    public void acquire() {
        fetchSystemConditionInfo();
    }

    @Override
    public JSONObject toJson() {
        return this.systemConditionJson;
    }
}
