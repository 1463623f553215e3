package com.winlator.fexcore;

import android.content.Context;

import com.winlator.core.envvars.EnvVars;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

/**
 * FEX emulation presets: named sets of FEX options, given to the emulator as FEX_* variables. The
 * built-in ones trade x86 memory-ordering (TSO) accuracy for speed, from STABILITY to PERFORMANCE;
 * user presets are kept in `fexcore_presets.json` in the app's files, by id.
 */
public final class FEXCorePresetManager {
    public static final String STABILITY = "STABILITY";
    public static final String COMPATIBILITY = "COMPATIBILITY";
    public static final String INTERMEDIATE = "INTERMEDIATE";
    public static final String PERFORMANCE = "PERFORMANCE";

    public static final String PRESETS_FILE = "fexcore_presets.json";

    private FEXCorePresetManager() {}

    /** The variables of preset [id]; empty for an unknown one. The result is the caller's to change. */
    public static EnvVars getEnvVars(Context context, String id) {
        EnvVars vars = new EnvVars();
        if (id == null) return vars;
        switch (id) {
            case STABILITY:
                vars.putAll("FEX_TSOENABLED=1 FEX_VECTORTSOENABLED=1 FEX_MEMCPYSETTSOENABLED=1 FEX_HALFBARRIERTSOENABLED=1 FEX_X87REDUCEDPRECISION=0 FEX_MULTIBLOCK=0");
                break;
            case COMPATIBILITY:
                vars.putAll("FEX_TSOENABLED=1 FEX_VECTORTSOENABLED=1 FEX_MEMCPYSETTSOENABLED=1 FEX_HALFBARRIERTSOENABLED=1 FEX_X87REDUCEDPRECISION=0 FEX_MULTIBLOCK=1");
                break;
            case INTERMEDIATE:
                vars.putAll("FEX_TSOENABLED=1 FEX_VECTORTSOENABLED=0 FEX_MEMCPYSETTSOENABLED=0 FEX_HALFBARRIERTSOENABLED=1 FEX_X87REDUCEDPRECISION=1 FEX_MULTIBLOCK=1");
                break;
            case PERFORMANCE:
                vars.putAll("FEX_TSOENABLED=0 FEX_VECTORTSOENABLED=0 FEX_MEMCPYSETTSOENABLED=0 FEX_HALFBARRIERTSOENABLED=0 FEX_X87REDUCEDPRECISION=1 FEX_MULTIBLOCK=1");
                break;
            default:
                String custom = customPresets(context).optString(id, "");
                if (!custom.isEmpty()) vars.putAll(custom);
        }
        return vars;
    }

    private static JSONObject customPresets(Context context) {
        File file = new File(context.getFilesDir(), PRESETS_FILE);
        if (!file.isFile()) return new JSONObject();
        try {
            return new JSONObject(new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8));
        } catch (Exception e) {
            return new JSONObject();
        }
    }
}
