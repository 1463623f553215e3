/*
 * Holds one Wine container's settings in memory with a default for each field, and reads and
 * writes them as JSON in the folder's settings file. The usual order is to construct with an id
 * and folder, call loadData to take what the file holds, change fields with setters, then call
 * saveData. toJson and loadData use the same key names, some spelled differently from the fields,
 * so a key changed in one must change in the other. Settings without their own field go in
 * extraData, and drivesIterator parses the drives string into letter and path pairs.
 */
package com.winlator.container;

import com.winlator.core.FileUtils;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * One Wine container: a folder (its Wine prefix under `.wine`) and the settings a game runs with,
 * kept as JSON in the folder's `.container` file. Setters change the object; [saveData] writes it.
 */
public class Container {
    /**
     * Name of the settings file inside the container folder; ContainerManager also tests for it to
     * decide whether a container exists.
     */
    public static final String CONFIG_FILE = ".container";

    /** The wincomponents that are redistributable runtimes, installed from the game's own installers. */
    public static final String[] REDIST_WINCOMPONENTS = {
        "vcrun2005", "vcrun2008", "vcrun2010", "vcrun2012", "vcrun2013", "vcrun2022", "physx",
    };

    public static final String DEFAULT_SCREEN_SIZE = "1280x720";
    /**
     * Comma-separated name=flag pairs, 1 for on and 0 for off; ContainerData's defaults read this
     * and the two constants beside it, so changing them changes new containers in both.
     */
    public static final String DEFAULT_WINCOMPONENTS =
        "direct3d=1,directsound=1,directmusic=0,directshow=0,directplay=0,vcrun2010=1,wmdecoder=1";
    /**
     * One drive in drives format: letter D mapped to the host's Download folder.
     */
    public static final String DEFAULT_DRIVES = "D:/storage/emulated/0/Download";

    /**
     * Public and final, and also returned by getId; ContainerManager derives it from the folder
     * name.
     */
    public final String id;
    private final File rootDir;
    /**
     * Empty until set; toString then falls back to id.
     */
    private String name = "";
    private String screenSize = DEFAULT_SCREEN_SIZE;
    private String envVars = "";
    /**
     * ContainerData repeats these literal defaults, and the two agree on a new container only
     * while they match.
     */
    private String graphicsDriver = "turnip";
    private String graphicsDriverConfig = "";
    private String dxWrapper = "dxvk";
    private String dxWrapperConfig = "";
    private String winComponents = DEFAULT_WINCOMPONENTS;
    private String drives = DEFAULT_DRIVES;
    private String executablePath = "";
    private String displayServer = "x11";
    private String containerVariant = "glibc";
    private String emulator = "box64";
    private String fexCoreVersion = "";
    private String fexCorePreset = "";
    private boolean launchHeadlessSteam = false;
    private boolean launchBionicSteam = false;
    /** The CPUs the game's processes run on, as "0,1,4" (empty: every CPU), and those of its 32-bit (WoW64) ones. */
    private String cpuList = "";
    /**
     * Same format as cpuList, applied to the 32-bit processes.
     */
    private String cpuListWoW64 = "";
    /** Whether Play starts the game in the immersive (headset) activity. */
    private boolean launchImmersiveMode = false;
    /**
     * Open-ended settings read through getExtra and written through putExtra; loadData replaces it
     * whole.
     */
    private JSONObject extraData = new JSONObject();

    /**
     * Touches no files: every field keeps its default until loadData runs.
     */
    public Container(String id, File rootDir) {
        this.id = id;
        this.rootDir = rootDir;
    }

    public String getId() { return id; }
    public File getRootDir() { return rootDir; }
    /**
     * A new File on each call; the file may not exist yet.
     */
    public File getConfigFile() { return new File(rootDir, CONFIG_FILE); }

    public String getName() { return name; }
    public void setName(String name) { this.name = name; }
    public String getScreenSize() { return screenSize; }
    public void setScreenSize(String screenSize) { this.screenSize = screenSize; }
    public String getEnvVars() { return envVars; }
    /**
     * This setter and the others that test for null store "" instead, so those fields are never
     * null; setters without the test store whatever they are given.
     */
    public void setEnvVars(String envVars) { this.envVars = envVars != null ? envVars : ""; }
    public String getGraphicsDriver() { return graphicsDriver; }
    public void setGraphicsDriver(String graphicsDriver) { this.graphicsDriver = graphicsDriver; }
    public String getGraphicsDriverConfig() { return graphicsDriverConfig; }
    public void setGraphicsDriverConfig(String config) { this.graphicsDriverConfig = config != null ? config : ""; }
    public String getDxWrapper() { return dxWrapper; }
    public void setDxWrapper(String dxWrapper) { this.dxWrapper = dxWrapper; }
    public String getDxWrapperConfig() { return dxWrapperConfig; }
    public void setDxWrapperConfig(String config) { this.dxWrapperConfig = config != null ? config : ""; }
    public String getWinComponents() { return winComponents; }
    public void setWinComponents(String winComponents) { this.winComponents = winComponents; }
    public String getDrives() { return drives; }
    public void setDrives(String drives) { this.drives = drives; }
    public String getExecutablePath() { return executablePath; }
    public void setExecutablePath(String path) { this.executablePath = path != null ? path : ""; }
    public String getDisplayServer() { return displayServer; }
    public void setDisplayServer(String displayServer) { this.displayServer = displayServer; }
    public String getContainerVariant() { return containerVariant; }
    public void setContainerVariant(String variant) { this.containerVariant = variant; }
    public String getEmulator() { return emulator; }
    public void setEmulator(String emulator) { this.emulator = emulator; }
    public String getFEXCoreVersion() { return fexCoreVersion; }
    public void setFEXCoreVersion(String version) { this.fexCoreVersion = version != null ? version : ""; }
    public String getFEXCorePreset() { return fexCorePreset; }
    public void setFEXCorePreset(String preset) { this.fexCorePreset = preset != null ? preset : ""; }
    public boolean isLaunchHeadlessSteam() { return launchHeadlessSteam; }
    public void setLaunchHeadlessSteam(boolean launch) { this.launchHeadlessSteam = launch; }
    public boolean isLaunchBionicSteam() { return launchBionicSteam; }
    public void setLaunchBionicSteam(boolean launch) { this.launchBionicSteam = launch; }
    public String getCpuList() { return cpuList; }
    public void setCpuList(String cpuList) { this.cpuList = cpuList != null ? cpuList : ""; }
    public String getCpuListWoW64() { return cpuListWoW64; }
    public void setCpuListWoW64(String cpuList) { this.cpuListWoW64 = cpuList != null ? cpuList : ""; }
    public boolean getLaunchImmersiveMode() { return launchImmersiveMode; }
    public void setLaunchImmersiveMode(boolean launch) { this.launchImmersiveMode = launch; }

    public String getExtra(String name) {
        // A missing key reads as "".
        return getExtra(name, "");
    }

    public String getExtra(String name, String fallback) {
        // optString returns fallback when the key is absent.
        return extraData.optString(name, fallback);
    }

    /** Sets an extra setting; null removes it. */
    public void putExtra(String name, Object value) {
        try {
            // Null removes the key rather than storing a JSON null, so getExtra falls back to its
            // default afterwards.
            if (value == null) extraData.remove(name);
            else extraData.put(name, value);
        } catch (JSONException e) {
            // Rethrown unchecked so callers need no JSONException handling.
            throw new IllegalArgumentException(e);
        }
    }

    /**
     * A letter and a colon, then the shortest text up to the next letter-colon pair or the end.
     * For "D:/sdcard/DownloadE:/data" it matches D with "/sdcard/Download", then E with "/data".
     */
    private static final Pattern DRIVE = Pattern.compile("([A-Za-z]):(.*?)(?=[A-Za-z]:|$)");

    /**
     * The drives of a drives string, as {letter, host path}. Entries follow each other with no
     * separator (`D:/sdcard/DownloadE:/data`), so each path runs up to the next `X:`.
     */
    public static Iterable<String[]> drivesIterator(String drives) {
        List<String[]> out = new ArrayList<>();
        // Null yields an empty list, never null.
        if (drives == null) return out;
        Matcher m = DRIVE.matcher(drives);
        while (m.find()) out.add(new String[]{m.group(1).toUpperCase(java.util.Locale.ROOT), m.group(2)});
        return out;
    }

    /**
     * The key names differ from the fields for dxwrapper, wincomponents and the fexcore settings;
     * loadData reads these same spellings.
     */
    public JSONObject toJson() throws JSONException {
        JSONObject o = new JSONObject();
        o.put("id", id);
        o.put("name", name);
        o.put("screenSize", screenSize);
        o.put("envVars", envVars);
        o.put("graphicsDriver", graphicsDriver);
        o.put("graphicsDriverConfig", graphicsDriverConfig);
        o.put("dxwrapper", dxWrapper);
        o.put("dxwrapperConfig", dxWrapperConfig);
        o.put("wincomponents", winComponents);
        o.put("drives", drives);
        o.put("executablePath", executablePath);
        o.put("displayServer", displayServer);
        o.put("containerVariant", containerVariant);
        o.put("emulator", emulator);
        o.put("fexcoreVersion", fexCoreVersion);
        o.put("fexcorePreset", fexCorePreset);
        o.put("launchHeadlessSteam", launchHeadlessSteam);
        o.put("launchBionicSteam", launchBionicSteam);
        o.put("launchImmersiveMode", launchImmersiveMode);
        o.put("cpuList", cpuList);
        o.put("cpuListWoW64", cpuListWoW64);
        o.put("extraData", extraData);
        return o;
    }

    /** Reads the settings from the container's `.container` file; false when there is none. */
    public boolean loadData() {
        File file = getConfigFile();
        // A missing file leaves every field at its current value.
        if (!file.isFile()) return false;
        try {
            // Parsed whole before any field changes, so a read or syntax error returns false with
            // the object untouched.
            JSONObject o = new JSONObject(new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8));
            // Each key is optional: a missing one keeps the field's current value, which after
            // construction is its default.
            name = o.optString("name", name);
            screenSize = o.optString("screenSize", screenSize);
            envVars = o.optString("envVars", envVars);
            graphicsDriver = o.optString("graphicsDriver", graphicsDriver);
            graphicsDriverConfig = o.optString("graphicsDriverConfig", graphicsDriverConfig);
            dxWrapper = o.optString("dxwrapper", dxWrapper);
            dxWrapperConfig = o.optString("dxwrapperConfig", dxWrapperConfig);
            winComponents = o.optString("wincomponents", winComponents);
            drives = o.optString("drives", drives);
            executablePath = o.optString("executablePath", executablePath);
            displayServer = o.optString("displayServer", displayServer);
            containerVariant = o.optString("containerVariant", containerVariant);
            emulator = o.optString("emulator", emulator);
            fexCoreVersion = o.optString("fexcoreVersion", fexCoreVersion);
            fexCorePreset = o.optString("fexcorePreset", fexCorePreset);
            launchHeadlessSteam = o.optBoolean("launchHeadlessSteam", launchHeadlessSteam);
            launchBionicSteam = o.optBoolean("launchBionicSteam", launchBionicSteam);
            launchImmersiveMode = o.optBoolean("launchImmersiveMode", launchImmersiveMode);
            cpuList = o.optString("cpuList", cpuList);
            cpuListWoW64 = o.optString("cpuListWoW64", cpuListWoW64);
            JSONObject extra = o.optJSONObject("extraData");
            // Replaced rather than merged: a file without extraData clears any extras set before.
            extraData = extra != null ? extra : new JSONObject();
            return true;
        } catch (IOException | JSONException e) {
            return false;
        }
    }

    public void saveData() {
        // Written whole and then moved into place: a reader meanwhile would find no settings and
        // take the container for a new one.
        try {
            // Creates the folder if it is missing, so a container never saved before can be
            // written.
            rootDir.mkdirs();
            // The temporary file sits in the same folder so the move below stays on one file
            // system and can be atomic.
            File written = File.createTempFile(CONFIG_FILE, ".tmp", rootDir);
            try {
                // writeString reports failure by its return value; it becomes an exception here so
                // a partly written file is never moved into place.
                if (!FileUtils.writeString(written, toJson().toString())) {
                    throw new IOException("Could not write " + written);
                }
                // Replaces any existing settings file in one step; if the file system can't move
                // atomically, Files.move throws instead.
                Files.move(written.toPath(), getConfigFile().toPath(), StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.ATOMIC_MOVE);
            } finally {
                // After a successful move this finds nothing to delete; after a failure it removes
                // the leftover temporary file.
                written.delete();
            }
        } catch (JSONException e) {
            // Both failures surface as an unchecked IllegalStateException, so a failed save
            // reaches the caller instead of passing silently.
            throw new IllegalStateException(e);
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }

    @Override
    public String toString() {
        // What lists show: the name, or the id when no name is set.
        return name.isEmpty() ? id : name;
    }
}
